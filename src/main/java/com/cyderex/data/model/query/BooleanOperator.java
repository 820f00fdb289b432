package com.cyderex.data.model.query;

/**
 * How the conditions of a selector combine.
 */
public enum BooleanOperator {
    /** All conditions hold. */
    AND,
    /** One condition holds. */
    OR
}
