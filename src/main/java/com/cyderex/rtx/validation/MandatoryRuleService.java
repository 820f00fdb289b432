package com.cyderex.rtx.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The validation rule of a mandatory field: a blank input adds the error MandatoryValidation and
 * skips the field's other rules.
 */
public class MandatoryRuleService extends AbstractService implements ValidationRuleService<ValidatingField> {

    /**
     * Constructor.
     * @param id the rule id
     * @param rtx the runtime manager
     * @param descr the rule descriptor
     */
    public MandatoryRuleService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    public NextValidationPolicy validate(ValidatingField field) throws ValidationException {
        // isBlank treats null, empty and whitespace-only input alike as missing.
        if (StringUtils.isBlank(field.getInputValue())) {
            field.addError("MandatoryValidation");
            // SKIP keeps the field's later rules from running on a missing value, so they add no
            // errors of their own.
            return NextValidationPolicy.SKIP;
        }
        return NextValidationPolicy.CONTINUE;
    }
}
