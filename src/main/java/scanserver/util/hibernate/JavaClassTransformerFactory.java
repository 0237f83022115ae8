/*
 * Supplies beanlib with a new JavaClassTransformer each time it asks.
 */
package scanserver.util.hibernate;

import net.sf.beanlib.spi.BeanTransformerSpi;
import net.sf.beanlib.spi.CustomBeanTransformerSpi;

class JavaClassTransformerFactory implements CustomBeanTransformerSpi.Factory {

  @Override
  public CustomBeanTransformerSpi newCustomBeanTransformer(BeanTransformerSpi contextBeanTransformer) {
    // The context transformer passed in is not used.
    return new JavaClassTransformer();
  }
}
