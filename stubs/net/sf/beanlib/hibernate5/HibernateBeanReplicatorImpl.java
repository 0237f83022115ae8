/*
 * Stand-in for the net.sf.beanlib.hibernate5 replicator, which the beanlib release on Maven
 * Central (5.0.2beta) does not ship: only its Hibernate 3 flavour (net.sf.beanlib.hibernate3).
 * This is that flavour ported to Hibernate 5.6: proxies (ByteBuddy, not javassist/cglib) are
 * unwrapped with Hibernate.unproxy before a bean is copied, so the cglib check of beanlib's
 * UnEnhancer is turned off (cglib cannot start on Java 17 without opening java.lang), and blobs are
 * created with BlobProxy (Hibernate.createBlob no longer exists). Collections and maps use the Hibernate 3 replicators,
 * which only call Hibernate.isInitialized/initialize and test for the org.hibernate package.
 */
package net.sf.beanlib.hibernate5;

import java.sql.Blob;

import net.sf.beanlib.hibernate.HibernateBeanReplicator;
import net.sf.beanlib.hibernate.UnEnhancer;
import net.sf.beanlib.hibernate3.Hibernate3BeanTransformer;
import net.sf.beanlib.hibernate3.Hibernate3JavaBeanReplicator;
import net.sf.beanlib.spi.BeanTransformerSpi;
import net.sf.beanlib.spi.replicator.BlobReplicatorSpi;
import net.sf.beanlib.utils.BlobUtils;

import org.hibernate.Hibernate;
import org.hibernate.engine.jdbc.BlobProxy;
import org.hibernate.proxy.HibernateProxy;

/**
 * Copies Hibernate entities, with their collections, into plain detached beans.
 */
public class HibernateBeanReplicatorImpl extends HibernateBeanReplicator {

    static {
        UnEnhancer.setDefaultCheckCGLib(false);
    }

    public HibernateBeanReplicatorImpl() {
        super(newTransformer());
    }

    private static BeanTransformerSpi newTransformer() {
        Hibernate3BeanTransformer transformer = new Hibernate3BeanTransformer();
        transformer.initBeanReplicatableFactory(JavaBeanReplicator::new);
        transformer.initBlobReplicatableFactory(t -> new BlobReplicator());
        return transformer;
    }

    /**
     * Copies a bean; a proxy is first replaced by the entity it stands for.
     */
    private static class JavaBeanReplicator extends Hibernate3JavaBeanReplicator {

        JavaBeanReplicator(BeanTransformerSpi transformer) {
            super(transformer);
        }

        @Override
        public <V, T> T replicateBean(V from, Class<T> toClass) {
            Object real = Hibernate.unproxy(from);
            Class<T> target = toClass;
            if (HibernateProxy.class.isAssignableFrom(toClass)) {
                target = (Class<T>) real.getClass();
            }
            return super.replicateBean((V) real, target);
        }
    }

    private static class BlobReplicator implements BlobReplicatorSpi {
        private final BlobUtils blobUtils = new BlobUtils();

        @Override
        public <T> T replicateBlob(Blob from, Class<T> toClass) {
            return (T) BlobProxy.generateProxy(blobUtils.toByteArray(from));
        }
    }
}
