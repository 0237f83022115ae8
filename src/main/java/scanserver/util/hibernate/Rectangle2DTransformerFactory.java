/*
 * Copies each Rectangle2D value by clone() during beanlib copying; java.awt.Rectangle and its
 * subclasses are excluded and handled by RectangleTransformerFactory.
 */
package scanserver.util.hibernate;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import net.sf.beanlib.PropertyInfo;

/**
 * Copies the other Rectangle2D values.
 */
class Rectangle2DTransformerFactory extends SameTypeTransformerFactory {

  @Override
  boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return from instanceof Rectangle2D && !(from instanceof Rectangle);
  }

  @Override
  Object copy(Object from) {
    return ((Rectangle2D) from).clone();
  }
}
