package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;

/**
 * The user may not reach a protected element.
 */
public class PermissionException extends RTXException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the message
     */
    public PermissionException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the message
     * @param serviceId the service refused
     * @param protectedModuleId the protected module of the service
     */
    public PermissionException(String message, String serviceId, String protectedModuleId) {
        // The ids are appended to the message, as "Denied [service:s1][module:m1]"; a null id
        // shows as "null".
        super(message + " [service:" + serviceId + "][module:" + protectedModuleId + "]");
    }

    /**
     * Constructor.
     * @param message the message
     * @param cause the cause
     */
    public PermissionException(String message, Throwable cause) {
        super(message, cause);
    }
}
