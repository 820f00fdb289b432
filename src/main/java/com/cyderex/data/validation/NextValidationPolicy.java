package com.cyderex.data.validation;

/**
 * What follows a validation rule: the next rules, or none.
 */
public enum NextValidationPolicy {
    /** Go on with the next rules. */
    CONTINUE,
    /** Skip the remaining rules. */
    SKIP
}
