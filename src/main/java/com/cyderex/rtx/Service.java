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
}
