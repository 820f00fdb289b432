package com.cyderex.rtx.validation;

/**
 * A bean that holds its form values by property name.
 */
public interface NestedForm {

    /**
     * Values are read and written by property name rather than through bean getters and setters.
     */
    Object getValue(String propertyName);

    void setValue(String propertyName, Object value);
}
