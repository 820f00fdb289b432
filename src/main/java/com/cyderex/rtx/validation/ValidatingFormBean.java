package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidationError;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;

import java.util.List;

/**
 * A form bean that validates itself.
 */
public interface ValidatingFormBean {

    /**
     * Validates the form for the followed link.
     * @param context the navigation context
     * @param rtx the runtime manager
     * @return the errors, empty when valid
     * @throws RTXException if validation fails to run
     */
    List<ValidationError> validate(NavigationContext context, RTXManager rtx) throws RTXException;
}
