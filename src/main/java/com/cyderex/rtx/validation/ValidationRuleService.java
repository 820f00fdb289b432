package com.cyderex.rtx.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.Service;

/**
 * A validation rule of the model.
 * @param <T> the kind of element it checks
 */
public interface ValidationRuleService<T> extends Service {

    /**
     * Checks an element, adding errors to it.
     * @param element the element
     * @return what follows the rule
     * @throws ValidationException if the rule fails to run
     */
    NextValidationPolicy validate(T element) throws ValidationException;
}
