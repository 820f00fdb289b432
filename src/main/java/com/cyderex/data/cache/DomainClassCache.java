package com.cyderex.data.cache;

import com.cyderex.data.model.ClassModel;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The cache of the data-service results of one domain class. The data layer empties the caches
 * of a domain model when a transaction that changed its data commits.
 */
public class DomainClassCache {

    /**
     * At most about 500 entries per class. Less recently used ones are evicted as the size nears
     * the limit. Every entry is dropped 30 minutes after it was written, even if no data changed.
     */
    private final Cache<CacheKey, Object> entries = CacheBuilder.newBuilder().maximumSize(500)
            .expireAfterWrite(30, TimeUnit.MINUTES).build();

    /**
     * Returns a cached value.
     * @param key the key
     * @return the value, or null
     */
    public Object get(CacheKey key) {
        // Null means absent: never cached, evicted or expired.
        return entries.getIfPresent(key);
    }

    /**
     * Caches a value.
     * @param key the key
     * @param value the value; null is not cached
     */
    public void put(CacheKey key, Object value) {
        // Guava caches reject null values. It would also be indistinguishable from a miss in get.
        if (value != null) {
            entries.put(key, value);
        }
    }

    /**
     * Empties the cache.
     */
    public void invalidate() {
        entries.invalidateAll();
    }

    /**
     * The caches of the classes of a domain model.
     */
    public static final class Provider {
        private final Map<String, DomainClassCache> caches = new ConcurrentHashMap<String, DomainClassCache>();

        /**
         * Returns the cache of a domain class, creating it on first call.
         * @param classModel the class
         * @return the cache
         */
        public DomainClassCache getCache(ClassModel classModel) {
            DomainClassCache cache = caches.get(classModel.getId());
            if (cache == null) {
                // putIfAbsent with a re-read means threads racing on the first call all get the
                // same cache, whichever was stored first. Caches are never removed from the map.
                caches.putIfAbsent(classModel.getId(), new DomainClassCache());
                cache = caches.get(classModel.getId());
            }
            return cache;
        }

        /**
         * Empties the caches of all classes.
         */
        public void invalidateAll() {
            // Iteration is weakly consistent, so another thread adding a cache meanwhile does not
            // make it throw.
            for (DomainClassCache cache : caches.values()) {
                cache.invalidate();
            }
        }
    }
}
