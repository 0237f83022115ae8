/*
 * A value whose class name is exactly javax.media.jai.PerspectiveTransform, not a subclass, is
 * copied through its public clone(), reached by reflection so no JAI type is referenced here.
 */
package scanserver.util.hibernate;

import net.sf.beanlib.PropertyInfo;

/**
 * Copies javax.media.jai.PerspectiveTransform values (JAI, when present) through their public clone().
 */
class PerspectiveTransformTransformerFactory extends SameTypeTransformerFactory {

  @Override
  boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return from.getClass().getName().equals("javax.media.jai.PerspectiveTransform");
  }

  @Override
  Object copy(Object from) {
    try {
      return from.getClass().getMethod("clone").invoke(from);
    } catch (ReflectiveOperationException ex) {
      // Reflection failures become unchecked.
      throw new IllegalStateException("Cannot copy " + from.getClass().getName(), ex);
    }
  }
}
