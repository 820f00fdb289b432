package com.cyderex.rtx;

/**
 * The runtime's checked exception.
 */
public class RTXException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the message
     */
    public RTXException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the message
     * @param cause the cause
     */
    public RTXException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     * @param cause the cause
     */
    public RTXException(Throwable cause) {
        super(cause);
    }
}
