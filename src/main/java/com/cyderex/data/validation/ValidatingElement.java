package com.cyderex.data.validation;

/**
 * An element that validation rules check.
 */
public interface ValidatingElement {

    /**
     * Returns the element id.
     * @return the id
     */
    String getId();

    /**
     * Returns the element name.
     * @return the name, or null
     */
    String getName();
}
