package com.cyderex.data;

/**
 * A failure of the data layer.
 */
public class DataException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the message
     */
    public DataException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the message
     * @param cause the cause
     */
    public DataException(String message, Throwable cause) {
        // Keeps the cause, so its stack trace appears under the data-layer message.
        super(message, cause);
    }
}
