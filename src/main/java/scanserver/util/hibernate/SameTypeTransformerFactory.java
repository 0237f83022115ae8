package scanserver.util.hibernate;

import net.sf.beanlib.PropertyInfo;
import net.sf.beanlib.spi.BeanTransformerSpi;
import net.sf.beanlib.spi.CustomBeanTransformerSpi;

/**
 * Base of the transformer factories that copy values of one kind themselves instead of letting
 * beanlib copy them as beans. Factory and transformer are one stateless object.
 */
abstract class SameTypeTransformerFactory implements CustomBeanTransformerSpi.Factory, CustomBeanTransformerSpi {

  @Override
  public CustomBeanTransformerSpi newCustomBeanTransformer(BeanTransformerSpi contextBeanTransformer) {
    return this;
  }

  /**
   * True for the values this transformer copies.
   */
  abstract boolean accepts(Object from, Class<?> toClass, PropertyInfo propertyInfo);

  /**
   * The copy of an accepted value.
   */
  abstract Object copy(Object from);

  @Override
  public boolean isTransformable(Object from, Class<?> toClass, PropertyInfo propertyInfo) {
    return from != null && accepts(from, toClass, propertyInfo);
  }

  @Override
  public <T> T transform(Object in, Class<T> toClass, PropertyInfo propertyInfo) {
    return (T) copy(in);
  }
}
