package com.cyderex.rtx.cache;

import com.cyderex.data.cache.DomainClassCache;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;

/**
 * The built-in cache service (id "_cache"): the caches of the domain classes' data-service results.
 */
public class CacheService extends AbstractService {

    private static final String ID = "_cache";

    /**
     * The caches live as long as this service instance.
     */
    private final DomainClassCache.Provider cacheProvider = new DomainClassCache.Provider();

    /**
     * Constructor of the built-in service.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr the descriptor, null for the built-in service
     */
    public CacheService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    /**
     * Returns the cache service of a module.
     * @param rtx the runtime manager
     * @return the service
     * @throws RTXException if it cannot be created
     */
    public static CacheService get(RTXManager rtx) throws RTXException {
        // The cast relies on getService returning an instance of the class it is given.
        return (CacheService) rtx.getService(ID, CacheService.class);
    }

    /**
     * Returns the caches of the domain classes.
     * @return the cache provider
     */
    public DomainClassCache.Provider getCacheProvider() {
        return cacheProvider;
    }
}
