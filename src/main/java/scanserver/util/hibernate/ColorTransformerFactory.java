package scanserver.util.hibernate;

import java.awt.Color;

import net.sf.beanlib.PropertyInfo;

/**
 * Colors are immutable: the copy is the same object.
 */
class ColorTransformerFactory extends SameTypeTransformerFactory {

  @Override
  boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return from instanceof Color;
  }

  @Override
  Object copy(Object from) {
    return from;
  }
}
