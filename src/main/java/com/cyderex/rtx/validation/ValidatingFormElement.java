package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidatingElement;

/**
 * An element of a validated form.
 */
public interface ValidatingFormElement extends ValidatingElement {

    /**
     * Returns the form of the element.
     * @return the form
     */
    ValidatingForm getForm();

    /**
     * Returns the bean holding the element's value.
     * @return the bean
     */
    Object getBean();

    /**
     * Returns the parent element.
     * @return the parent, or null for the form
     */
    ValidatingFormElement getParentElement();

    /**
     * Returns an element as seen from this one.
     * @param id the element id
     * @return the element, or null
     */
    <T extends ValidatingElement> T getElementById(String id);
}
