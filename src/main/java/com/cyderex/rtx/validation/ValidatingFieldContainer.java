package com.cyderex.rtx.validation;

import java.util.List;

/**
 * A form element holding fields.
 */
public interface ValidatingFieldContainer extends ValidatingFormElement {

    /**
     * Returns the child elements.
     * @return the children
     */
    List<? extends ValidatingFormElement> getChildren();
}
