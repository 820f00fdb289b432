/*
 * Runs form validation in two phases. First, fields are checked by walking containers and
 * container lists recursively; then, only if no field error was recorded, each form-aware
 * component listed in the context runs its component-level rules. Both phases get a
 * FormValidationSupport adapter from the owning service. They ask it about visibility, and about
 * whether validation and each rule are enabled for the current navigation link. Rules run in
 * order, and a rule returning SKIP stops the remaining rules for that field or component.
 */
package com.cyderex.web.mvc.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.validation.FormValidationSupport;
import com.cyderex.rtx.validation.TypeValidationException;
import com.cyderex.rtx.validation.ValidatingField;
import com.cyderex.rtx.validation.ValidatingFieldContainer;
import com.cyderex.rtx.validation.ValidatingFieldContainerList;
import com.cyderex.rtx.validation.ValidatingForm;
import com.cyderex.rtx.validation.ValidatingFormElement;
import com.cyderex.rtx.validation.ValidationRuleService;

import java.util.Iterator;

import org.apache.commons.lang.exception.ExceptionUtils;

public final class FormValidator {
	public static void validate(ValidationContext validationCtx) throws ValidationException {
		ValidatingForm form = validationCtx.getForm();
		validateFields(form, validationCtx);
		

	     // Validate Web Components

	      // validate FormBased if form does not have fields errors
        if (form.getValidationErrors().isEmpty())
        {
        	for (String serviceId: validationCtx.getFormBasedViewComponentIds()) {
        		try {
        			final Service service = validationCtx.rtx.getService(serviceId); 
        			// Services that are not form-aware are ignored without error.
        			if (service instanceof FormAwareService) {
	        			validateComponent((FormAwareService)service, validationCtx);
        			} 
        			
        		} catch (Throwable t) {
        			// Any failure while looking up or validating a component, including a
        			// ValidationException from validateComponent, is rewrapped with the service
        			// id, and the remaining components are not validated.
        			throw new ValidationException("An error occurred retrieving form-aware service " + serviceId, t);
        		}
        	}
        }
	}

	
	/**
	 * Validate a ValidatingFieldContainer
	 * @param fieldContainer
	 * @throws ValidationException 
	 */
	private static void validateFields(ValidatingFieldContainer fieldContainer, ValidationContext context) throws ValidationException {
	      Iterator<?> iterator = fieldContainer.getChildren().iterator();
	      while (iterator.hasNext())
	      {
	        // Only fields and container lists are handled; any other kind of child is neither
	        // validated nor descended into.
	        ValidatingFormElement formElement = (ValidatingFormElement) iterator.next();
	        if (formElement instanceof ValidatingField)
	          validateField( (ValidatingField) formElement, context );
	        else if (formElement instanceof ValidatingFieldContainerList)
            {
              ValidatingFieldContainerList fcList = (ValidatingFieldContainerList) formElement;
              // Each row of a list is itself a container, so recursion reaches fields in nested
              // lists; an empty list adds nothing.
              for (int i = 0; i < fcList.getSize(); i++)
        	      validateFields(fcList.getFieldContainerAt( i ), context);
            }

	     }
	}
	
	
	/**
	 * Validate a ValidatingField
	 * @param field
	 * @throws ValidationException 
	 */
	private static void validateField(ValidatingField field, ValidationContext validationCtx) throws ValidationException {
		
		try {
			NavigationStatus status = validationCtx.context.getStatus();
			FormAwareService componentService = field.getFormAwareService();
		
			FormValidationSupport validationSupport = componentService.getAdapter( FormValidationSupport.class );
			
			// A missing adapter or a hidden field means no rule runs and the stored value is not
			// delocalized.
			if (validationSupport == null || !validationSupport.isFieldVisible( field.getId(), field.getForm().getFormContext() ) )  
			{
				return; // Skip validation
			}  	

			// When validation is off for the current link, the value is still delocalized, but
			// silently, so a badly formatted value adds no error.
			if (!validationSupport.isFieldValidationEnabled( field.getId(), status.getLinkId() ))
			{
				field.delocalize( true );
				return; // Skip validation
			}

			// Non-silent delocalization: an unparseable value records a type error and throws
			// TypeValidationException, which the catch below swallows, so no rule runs on it.
			field.delocalize( false );
			for (ValidationRuleService<ValidatingField> vRule : validationSupport.getFieldValidationRules( field.getId() )) {
				if (!validationSupport.isValidationRuleEnabled( vRule.getId(), status.getLinkId() ))
					continue; // Skip
				// Any policy other than SKIP lets the next rule run; SKIP breaks out and leaves
				// the later rules unrun.
				if (vRule == null || !NextValidationPolicy.SKIP.equals( field.validateFor( vRule ) ))
					continue;
				break;
			}

				
		} catch(Exception e) {
			// Type errors were already recorded on the form by delocalize, so they end this field
			// quietly; indexOfThrowable also finds them when they are nested as a cause.
			if (ExceptionUtils.indexOfThrowable(e, TypeValidationException.class) > -1)
				return;
			throw new ValidationException( "An error occurred validating field '" + field.getName() + "[" +
					field.getId() + "]'", e);
		}

	}


	// Validate a form aware service
	private static void validateComponent(final FormAwareService formAwareService, ValidationContext validationCtx) throws ValidationException {
		
		FormValidationSupport validationSupport;
		try {
			validationSupport = formAwareService.getAdapter( FormValidationSupport.class );	
		} catch (Throwable t) {
			throw new ValidationException( "An error occurred retrieveing the validation-support for " + formAwareService.getId(), t);
		}
		
		// Mirrors the field checks: with no adapter, or with the component not visible, none of
		// its rules run.
		if (validationSupport == null || !validationSupport.isFormAwareComponentVisible( formAwareService.getId(), validationCtx.getForm().getFormContext() ) ) {
			return;
		}

		NavigationStatus status = validationCtx.context.getStatus();

		// Components have a single enablement check per link, with no per-field switch.
		if (!validationSupport.isValidationEnabled( status.getLinkId() )) { 
			return;
		}
				
		ValidatingForm form = validationCtx.getForm();
		for (final ValidationRuleService<ValidatingForm> vrule : validationSupport.getComponentValidationRules()) {
			if (!validationSupport.isValidationRuleEnabled( vrule.getId(), status.getLinkId() ))
				continue; // Skip
			final NextValidationPolicy nextPolicy = form.validateFor( vrule, formAwareService );
			// SKIP from a rule ends this component only; validate still goes on to the next
			// component.
			if (NextValidationPolicy.SKIP.equals( nextPolicy ))
				return;
		}

	}
 }
