package com.cyderex.rtx.validation;

import com.cyderex.rtx.context.FormContext;

import java.util.List;
import java.util.Set;

/**
 * The adapter of a form component that tells which fields and rules are validated.
 */
public interface FormValidationSupport {

    boolean isFieldVisible(String fieldId, FormContext formContext);

    /**
     * This and isValidationRuleEnabled take the link id, so what is validated may differ with the
     * link that submits the form.
     */
    boolean isFieldValidationEnabled(String fieldId, String linkId);

    List<ValidationRuleService<ValidatingField>> getFieldValidationRules(String fieldId);

    boolean isValidationRuleEnabled(String ruleId, String linkId);

    boolean isFormAwareComponentVisible(String componentId, FormContext formContext);

    boolean isValidationEnabled(String linkId);

    /**
     * Component rules run on the whole form (ValidatingForm), while field rules run on one field
     * (ValidatingField).
     */
    List<ValidationRuleService<ValidatingForm>> getComponentValidationRules();

    /**
     * Returns the request parameters that the component's validation reads.
     * @return the parameter names
     */
    Set<String> getInputParameterNames();
}
