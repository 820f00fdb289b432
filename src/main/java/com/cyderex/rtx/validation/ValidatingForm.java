package com.cyderex.rtx.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.context.FormContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ModuleContext;

import java.util.List;
import java.util.Locale;

/**
 * A validated form: the fields of the page's form components.
 */
public interface ValidatingForm extends ValidatingFieldContainer {

    /**
     * Id of the page the form belongs to.
     */
    String getPageId();

    String getSubmitLinkId();

    ModuleContext getModuleContext();

    /**
     * Adds an error on the form.
     * @param bundleKey the bundle key of the message
     * @return the error
     */
    ValidationError addError(String bundleKey);

    /**
     * Returns the errors found.
     * @return the errors
     */
    List<ValidationError> getValidationErrors();

    /**
     * Unlike the session and navigation contexts below, this getter declares no checked exception.
     */
    FormContext getFormContext();

    /**
     * Declares RTXException while ValidationRuleService.validate only throws ValidationException,
     * so a rule calling this must catch or wrap it.
     */
    SessionContext getSessionContext() throws RTXException;

    NavigationContext getNavigationContext() throws RTXException;

    /**
     * Locale for the form's messages.
     */
    Locale getLocale();

    /**
     * Returns the fields with an id, in every row.
     * @param id the field id
     * @return the fields
     * @throws RTXException if they cannot be found
     */
    List<ValidatingField> getFieldsById(String id) throws RTXException;

    /**
     * Returns the component whose rules run.
     * @return the component, or null
     */
    FormAwareService getValidatingFormAwareService();

    /**
     * Runs a component rule on the form.
     * @param validationRule the rule
     * @param formAwareService the component
     * @return what follows the rule
     * @throws ValidationException if the rule fails to run
     */
    NextValidationPolicy validateFor(ValidationRuleService<ValidatingForm> validationRule,
            FormAwareService formAwareService) throws ValidationException;
}
