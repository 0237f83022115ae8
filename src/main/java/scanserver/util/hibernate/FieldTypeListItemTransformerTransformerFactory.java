package scanserver.util.hibernate;

import net.sf.beanlib.PropertyInfo;

/**
 * The list items of a field type are shared values: the copy is the same object.
 */
class FieldTypeListItemTransformerTransformerFactory extends SameTypeTransformerFactory {

  @Override
  boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return from.getClass().getSimpleName().equals("FieldTypeListItem");
  }

  @Override
  Object copy(Object from) {
    return from;
  }
}
