/*
 * Each Rectangle2D.Double value, including subclasses, is copied as its clone, giving an
 * independent rectangle with the same x, y, width and height.
 */
package scanserver.util.hibernate;

import java.awt.geom.Rectangle2D;

import net.sf.beanlib.PropertyInfo;

/**
 * Copies Rectangle2D.Double values (zones).
 */
class Rect2DTransformerFactory extends SameTypeTransformerFactory {

  @Override
  boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return from instanceof Rectangle2D.Double;
  }

  @Override
  Object copy(Object from) {
    return ((Rectangle2D.Double) from).clone();
  }
}
