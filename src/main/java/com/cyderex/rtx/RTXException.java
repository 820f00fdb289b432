package com.cyderex.rtx;

import com.cyderex.rtx.core.ThreadLocalContext;

/**
 * The runtime's checked exception.
 */
public class RTXException extends Exception {
    private static final long serialVersionUID = 1L;

    private String serviceId;
    /**
     * Not serialized: after deserialization getService returns null although serviceId is kept.
     */
    private transient RTXManager rtx;

    /**
     * Constructor.
     * @param message the message
     */
    public RTXException(String message) {
        super(message);
        recordService();
    }

    /**
     * Constructor.
     * @param message the message
     * @param cause the cause
     */
    public RTXException(String message, Throwable cause) {
        super(message, cause);
        recordService();
    }

    /**
     * Constructor.
     * @param cause the cause
     */
    public RTXException(Throwable cause) {
        super(cause);
        recordService();
    }

    private void recordService() {
        // Taken from the constructing thread's context, so an exception built on another thread
        // records that thread's service.
        serviceId = ThreadLocalContext.getCurrentService();
        rtx = ThreadLocalContext.getRTXManager();
    }

    /**
     * Returns the service that was running when the exception was raised.
     * @return the service, or null
     */
    public Service getService() {
        try {
            // A missing or failing lookup gives null, so getService never throws.
            return serviceId != null && rtx != null && rtx.serviceExists(serviceId) ? rtx.getService(serviceId) : null;
        } catch (RTXException e) {
            return null;
        }
    }
}
