package scanserver.util.hibernate;

import java.util.UUID;

import net.sf.beanlib.PropertyInfo;

/**
 * UUIDs are immutable: the copy is the same object.
 */
class UUIDTransformerFactory extends SameTypeTransformerFactory {

  @Override
  boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return from instanceof UUID;
  }

  @Override
  Object copy(Object from) {
    return from;
  }
}
