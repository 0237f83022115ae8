package scanserver.util.hibernate;

import java.io.File;

import net.sf.beanlib.PropertyInfo;

/**
 * Files are immutable: the copy is the same object.
 */
class FileTransformerFactory extends SameTypeTransformerFactory {

  @Override
  boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return from instanceof File;
  }

  @Override
  Object copy(Object from) {
    return from;
  }
}
