package scanserver.util.hibernate;

import net.sf.beanlib.PropertyInfo;

/**
 * A published copy starts unavailable: every boolean property "available" is copied as false.
 */
class BooleanAvailableAlwaysFalseTransformerFactory extends SameTypeTransformerFactory {

  @Override
  boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return propertyInfo != null && "available".equals(propertyInfo.getPropertyName())
        && (toClass == boolean.class || toClass == Boolean.class);
  }

  @Override
  Object copy(Object from) {
    return Boolean.FALSE;
  }
}
