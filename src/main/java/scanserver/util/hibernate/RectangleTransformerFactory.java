/*
 * Each java.awt.Rectangle value is copied into a new Rectangle with the same x, y, width and
 * height, so copies never share bounds.
 */
package scanserver.util.hibernate;

import java.awt.Rectangle;

import net.sf.beanlib.PropertyInfo;

/**
 * Copies java.awt.Rectangle values.
 */
class RectangleTransformerFactory extends SameTypeTransformerFactory {

  @Override
  boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return from instanceof Rectangle;
  }

  @Override
  Object copy(Object from) {
    return new Rectangle((Rectangle) from);
  }
}
