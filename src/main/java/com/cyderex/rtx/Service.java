package com.cyderex.rtx;

/**
 * A runtime service: a model element (page, component, operation, ...) or a built-in service.
 */
public interface Service {

    /**
     * Returns the service id.
     * @return the id
     */
    String getId();

    /**
     * Returns the service name.
     * @return the name
     */
    String getName();

    /**
     * Returns an adapter of the service (its decorator, form support, ...).
     * @param type the adapter type
     * @return the adapter, or null when the service has none of that type
     */
    <T> T getAdapter(Class<T> type);
}
