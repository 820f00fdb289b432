package com.cyderex.data.query;

/**
 * The parameter values of a query: a condition whose parameter is not set is left out.
 */
public interface QueryContext {

    /**
     * Sets a parameter.
     * @param name the parameter name
     * @param value the value: one value, or an array or collection of values (null means no value)
     * @return this context
     */
    QueryContext set(String name, Object value);

    /**
     * Returns a parameter.
     * @param name the parameter name
     * @return the value, or null
     */
    Object get(String name);

    /**
     * Tells whether a parameter is set.
     * @param name the parameter name
     * @return true if it is set, even to null
     */
    boolean containsKey(String name);
}
