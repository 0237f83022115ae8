/*
 * During beanlib copying, each AffineTransform value is replaced by a new AffineTransform built
 * from its matrix, so copies never share it.
 */
package scanserver.util.hibernate;

import java.awt.geom.AffineTransform;

import net.sf.beanlib.PropertyInfo;

/**
 * Copies AffineTransform values.
 */
class AffineTransformTransformerFactory extends SameTypeTransformerFactory {

  @Override
  boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return from instanceof AffineTransform;
  }

  @Override
  Object copy(Object from) {
    return new AffineTransform((AffineTransform) from);
  }
}
