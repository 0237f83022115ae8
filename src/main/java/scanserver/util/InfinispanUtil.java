/*
 * Finds the Infinispan cache manager behind Hibernate's second-level cache and uses it to create
 * named caches for application data. getCacheManager walks from the session factory's cache to its
 * region factory and then to the cache manager. createCache relies on it and degrades to an empty
 * Optional when that chain yields nothing.
 */
package scanserver.util;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.hibernate.cache.internal.EnabledCaching;
import org.infinispan.Cache;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.cache.StorageType;
import org.infinispan.eviction.EvictionStrategy;
import org.infinispan.hibernate.cache.v53.InfinispanRegionFactory;
import org.infinispan.manager.DefaultCacheManager;

import scanserver.util.hibernate.HibernateUtil;

public class InfinispanUtil {
    
    public static DefaultCacheManager getCacheManager() {
        // Null is returned unless the cache is an EnabledCaching, its region factory is an
        // InfinispanRegionFactory and its manager is a DefaultCacheManager.
        if (HibernateUtil.getSessionFactory().getCache() instanceof EnabledCaching) {
            EnabledCaching caching = (EnabledCaching) 
                    HibernateUtil.getSessionFactory().getCache();
            if (caching.getRegionFactory() instanceof InfinispanRegionFactory) {
                InfinispanRegionFactory regionFactory = (InfinispanRegionFactory) caching.getRegionFactory();
                if (regionFactory.getCacheManager() instanceof DefaultCacheManager) {
                    DefaultCacheManager cacheManager = (DefaultCacheManager) 
                            regionFactory.getCacheManager();
                    return cacheManager;
                }
            }
        }
        return null;
    }
    
    public static Optional<Cache<String, Object>> createCache(int maxCount, int ttl, TimeUnit ttlUnit, String cacheName) {
        DefaultCacheManager cacheManager = getCacheManager();
        // Empty means Hibernate is not backed by Infinispan, so callers must cope with having no
        // cache.
        if (cacheManager == null) return Optional.empty();
        
        // Entries expire once the lifespan passes, and eviction removes entries after maxCount is
        // reached; storage is on the heap.
        cacheManager.defineConfiguration(cacheName, new ConfigurationBuilder()
                .expiration().lifespan(ttl, ttlUnit)
                .memory().maxCount(maxCount).whenFull(EvictionStrategy.REMOVE)
                .storage(StorageType.HEAP)
                .build());
        return Optional.of(cacheManager.getCache(cacheName, true));
    }
}
