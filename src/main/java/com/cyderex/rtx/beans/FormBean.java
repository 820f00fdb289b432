package com.cyderex.rtx.beans;

import com.cyderex.rtx.context.FormContext;

import java.io.Serializable;
import java.util.Map;

/**
 * The bean bound to the form of a page.
 */
public interface FormBean extends Serializable {

    /**
     * Returns the form bean name.
     * @return the name
     */
    String getName();

    /**
     * Returns the URL of the page that shows the form.
     * @return the URL
     */
    String getLastURL();

    /**
     * Sets the URL of the page that shows the form.
     * @param lastURL the URL
     */
    void setLastURL(String lastURL);

    /**
     * Returns the context the form carries.
     * @return the form context
     */
    FormContext getFormContext();

    /**
     * Returns the properties of the form.
     * @return the properties by name
     */
    Map<String, Object> getFormProperties();

    /**
     * Sets a property.
     * @param propertyName the property name
     * @param value the value
     */
    void set(String propertyName, Object value);

    /**
     * Returns a property.
     * @param propertyName the property name
     * @return the value
     */
    Object get(String propertyName);
}
