package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidationException;

/**
 * A value that does not match its field type.
 */
public class TypeValidationException extends ValidationException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the message
     * @param cause the cause
     */
    public TypeValidationException(String message, Throwable cause) {
        // The cause keeps the conversion failure that made the value not match its type.
        super(message, cause);
    }
}
