package com.cyderex.data.model;

/**
 * The maximum cardinality of an association role: one object or many.
 */
public enum Cardinality {
    /** At most one object ("1" in the model). */
    SINGLE,
    /** Any number of objects ("N" in the model). */
    MULTIPLE
}
