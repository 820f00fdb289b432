package com.cyderex.data.cache;

import java.sql.Timestamp;
import java.util.Arrays;

/**
 * The key of a cached data-service result: the cache name, the domain class, the user (when the
 * result depends on it), the object, the retrieval policy, sort, filter, paging and delta.
 */
public final class CacheKey {

    private final Object[] parts;

    private CacheKey(Object[] parts) {
        // The array is never exposed or changed after construction, so the hash stays stable while
        // the key is in a map.
        this.parts = parts;
    }

    @Override
    public boolean equals(Object other) {
        // Compares part by part with equals, so separately built keys from equal values match.
        // Parts are positional, so an objectId "x" with a null sort differs from a null objectId
        // with sort "x".
        return other instanceof CacheKey && Arrays.equals(parts, ((CacheKey) other).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return "CacheKey" + Arrays.toString(parts);
    }

    /**
     * Builds cache keys.
     */
    public static final class CacheKeyBuilder {
        private String cacheName;
        private String domainClassId;
        private Object userId;
        private String objectId;
        private String xProps;
        private String sort;
        private String filter;
        private int page;
        private int pageSize;
        private Timestamp delta;

        /**
         * Unset fields stay null, and page and pageSize stay 0. Both values are part of the key
         * like any other.
         */
        private CacheKeyBuilder() {
        }

        /**
         * Returns a new builder.
         * @return the builder
         */
        public static CacheKeyBuilder newInstance() {
            return new CacheKeyBuilder();
        }

        /** @param value the cache name @return this builder */
        public CacheKeyBuilder cacheName(String value) {
            this.cacheName = value;
            return this;
        }

        /** @param value the domain class id @return this builder */
        public CacheKeyBuilder domainClassId(String value) {
            this.domainClassId = value;
            return this;
        }

        /** @param value the user OID, or null @return this builder */
        public CacheKeyBuilder userId(Object value) {
            this.userId = value;
            return this;
        }

        /** @param value the object id, or null @return this builder */
        public CacheKeyBuilder objectId(String value) {
            this.objectId = value;
            return this;
        }

        /** @param value the retrieval policy, or null @return this builder */
        public CacheKeyBuilder xProps(String value) {
            this.xProps = value;
            return this;
        }

        /** @param value the sort, or null @return this builder */
        public CacheKeyBuilder sort(String value) {
            this.sort = value;
            return this;
        }

        /** @param value the filter, or null @return this builder */
        public CacheKeyBuilder filter(String value) {
            this.filter = value;
            return this;
        }

        /** @param value the page @return this builder */
        public CacheKeyBuilder page(int value) {
            this.page = value;
            return this;
        }

        /** @param value the page size @return this builder */
        public CacheKeyBuilder pageSize(int value) {
            this.pageSize = value;
            return this;
        }

        /** @param value the delta, or null @return this builder */
        public CacheKeyBuilder delta(Timestamp value) {
            this.delta = value;
            return this;
        }

        /**
         * Builds the key.
         * @return the key
         */
        public CacheKey build() {
            // build copies the current values into a new array, so later builder calls do not
            // affect keys already built. The user id is keyed by its string form, so a Long 5 and
            // an Integer 5 give the same key. The delta is keyed by its epoch milliseconds, so
            // timestamps that differ only below a millisecond share a key. page and pageSize are
            // boxed to Integer.
            return new CacheKey(new Object[] {cacheName, domainClassId, userId == null ? null : userId.toString(),
                objectId, xProps, sort, filter, page, pageSize, delta == null ? null : delta.getTime()});
        }
    }
}
