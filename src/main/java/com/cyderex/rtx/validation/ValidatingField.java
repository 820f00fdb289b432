package com.cyderex.rtx.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.components.FormAwareService;

/**
 * A validated form field.
 */
public interface ValidatingField extends ValidatingFormElement {

    /**
     * Returns the component holding the field.
     * @return the component
     */
    FormAwareService getFormAwareService();

    /**
     * Returns the value as entered.
     * @return the input value
     * @throws ValidationException if it cannot be read
     */
    String getInputValue() throws ValidationException;

    /**
     * Returns the values as entered.
     * @return the input values
     * @throws ValidationException if they cannot be read
     */
    String[] getInputValues() throws ValidationException;

    /**
     * Returns the typed value.
     * @return the value
     * @throws ValidationException if it cannot be converted
     */
    <T> T getValue() throws ValidationException;

    /**
     * Returns the raw value.
     * @return the raw value
     * @throws ValidationException if it cannot be read
     */
    <T> T getRawValue() throws ValidationException;

    /**
     * Tells whether the field has a raw value.
     * @return true if it has
     */
    boolean hasRawValue();

    /**
     * Returns the typed values.
     * @return the values
     * @throws ValidationException if they cannot be converted
     */
    Object[] getValues() throws ValidationException;

    /**
     * Adds an error on the field.
     * @param bundleKey the bundle key of the message
     * @return the error
     * @throws ValidationException if it cannot be added
     */
    ValidationError addError(String bundleKey) throws ValidationException;

    /**
     * Tells whether the field passed its rules.
     * @return true if no rule failed
     */
    boolean isValid();

    /**
     * Turns a localized input into its canonical form.
     * @param silent whether a failure adds no error
     * @throws Exception if the value does not match its type
     */
    void delocalize(boolean silent) throws Exception;

    /**
     * Sets the value.
     * @param value the value
     * @throws ValidationException if it cannot be set
     */
    void setValue(Object value) throws ValidationException;

    /**
     * Runs a rule on the field.
     * @param validationRule the rule
     * @return what follows the rule
     * @throws ValidationException if the rule fails to run
     */
    NextValidationPolicy validateFor(ValidationRuleService<ValidatingField> validationRule) throws ValidationException;
}
