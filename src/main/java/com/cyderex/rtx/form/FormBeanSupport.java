package com.cyderex.rtx.form;

import java.util.List;

/**
 * The adapter of a form component that tells the form bean properties it needs.
 */
public interface FormBeanSupport {

    /**
     * Returns the form bean properties of the component.
     * @return the properties
     */
    List<FormBeanProperty> getProperties();
}
