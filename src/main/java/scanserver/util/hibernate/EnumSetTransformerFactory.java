/*
 * During beanlib copying, each EnumSet value is replaced by a separate set holding the same
 * constants.
 */
package scanserver.util.hibernate;

import java.util.EnumSet;

import net.sf.beanlib.PropertyInfo;

/**
 * Copies enum sets (beanlib cannot create an EnumSet).
 */
class EnumSetTransformerFactory extends SameTypeTransformerFactory {

  @Override
  boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return from instanceof EnumSet;
  }

  @Override
  Object copy(Object from) {
    // The EnumSet overload also copies an empty set.
    return EnumSet.copyOf((EnumSet) from);
  }
}
