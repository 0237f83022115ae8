/*
 * Lets beanlib copy properties whose target type is java.lang.Class by handing over the source
 * Class object itself.
 */
package scanserver.util.hibernate;

import net.sf.beanlib.PropertyInfo;
import net.sf.beanlib.spi.CustomBeanTransformerSpi;

/**
 * Transformer for converting java.lang.Class.
 *
 */
class JavaClassTransformer implements CustomBeanTransformerSpi {

  @Override
  public boolean isTransformable(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return toClass == Class.class;
  }

  @Override
  public Class transform(Object in, Class toClass, PropertyInfo propertyInfo) {
    // Any input that is not a Class, null included, yields null.
    return (in instanceof Class) ? (Class) in : null;
  }
}
