package scanserver.util.hibernate;

import scanserver.model.JobPublishEntities;

import net.sf.beanlib.PropertyInfo;

/**
 * Objects shared by all jobs (users, groups, destinations) are not copied: the copy refers to the same object.
 */
class SharedGlobalObjectTransformerFactory extends SameTypeTransformerFactory {

  @Override
  boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return JobPublishEntities.jobPublisher().doNotCopyEntity(from);
  }

  @Override
  Object copy(Object from) {
    return from;
  }
}
