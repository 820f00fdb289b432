package com.cyderex.data.model.query;

/**
 * The comparison of an attribute condition. EQUAL with several values means "one of them", and
 * with null "is null"; NOT_EQUAL with null means "is not null".
 */
public enum Predicate {
    EQUAL("="), NOT_EQUAL("<>"), GREATER(">"), GREATER_OR_EQUAL(">="), LESS("<"), LESS_OR_EQUAL("<=");

    /**
     * The HQL operator, used as is only for a single non-null value; NOT_EQUAL is always written
     * out by Query.
     */
    final String operator;

    Predicate(String operator) {
        this.operator = operator;
    }
}
