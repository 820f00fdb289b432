package com.cyderex.data.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A failed validation, or a failure while validating.
 */
public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Errors are added after construction, only through addError. getErrors returns a read-only
     * view of this live list.
     */
    private final List<ValidationError> errors = new ArrayList<ValidationError>();

    /**
     * Constructor.
     * @param message the message
     */
    public ValidationException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the message
     * @param cause the cause
     */
    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Adds a validation error.
     * @param error the error
     * @return this exception
     */
    public ValidationException addError(ValidationError error) {
        errors.add(error);
        return this;
    }

    /**
     * Returns the validation errors.
     * @return the errors
     */
    public List<ValidationError> getErrors() {
        return Collections.unmodifiableList(errors);
    }
}
