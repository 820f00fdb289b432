/*
 * Wraps the form bean of one submission as the root of a validation tree, with page, link and
 * module details read from the navigation status. Child elements and fields are resolved and
 * cached through the shared ValidationContext. Errors gather in one list for the life of the form.
 * While validateFor runs a rule, the component under validation is remembered, so errors raised
 * through addError carry its id and name, and the rule id sits on the thread-local service stack.
 */
package com.cyderex.web.mvc.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.context.FormContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.validation.ValidatingField;
import com.cyderex.rtx.validation.ValidatingFieldContainerList;
import com.cyderex.rtx.validation.ValidatingForm;
import com.cyderex.rtx.validation.ValidatingFormElement;
import com.cyderex.rtx.validation.ValidationRuleService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections.ListUtils;

class ValidatingFormImpl extends ValidatingFieldContainerImpl
		implements ValidatingForm {

	private final static Log LOG = LogFactory.getLog(ValidatingForm.class);

	/**
	 * Only grows; getValidationErrors exposes it read-only, so callers see later additions but
	 * cannot change it.
	 */
	private final List<ValidationError> validationErrors = new ArrayList<ValidationError>();

	/**
	 * Non-null only inside validateFor; addError reads it to tag each error with the component
	 * being validated.
	 */
	private FormAwareService _currentFormAwareService;

	ValidatingFormImpl(ValidationContext validationCtx) {
		super(validationCtx.formId, validationCtx.formBean, validationCtx);
	}

	public String getPageId() {
		return validationCtx.context.getStatus().getLogicPath();
	}

	public String getSubmitLinkId() {
		return validationCtx.context.getStatus().getLinkId();
	}

	public ModuleContext getModuleContext() {
		return validationCtx.context.getStatus().getModuleContext();
	}

	public ValidationError addError(String bundleKey) {
		ValidationError error = new ValidationError(bundleKey);
		// Outside validateFor no key or "objectName" argument is set, and the error is attached to
		// the form itself.
		if (_currentFormAwareService != null) {
			error.key(_currentFormAwareService.getId());
			error.arg("objectName", _currentFormAwareService.getName());
		}
		error.element(this);
		validationErrors.add(error);
		if (LOG.isDebugEnabled())
			LOG.trace("Validation Error: " + error);
		return error;
	}

	/**
	 * Adds a prebuilt error as it is, without the component tagging or element binding done by the
	 * public overload.
	 */
	void addError(ValidationError error) {
		validationErrors.add(error);
	}

	@Override
	public List<ValidationError> getValidationErrors() {
		return ListUtils.unmodifiableList(validationErrors);
	}

	@Override
	public FormContext getFormContext() {
		return validationCtx.formContext;
	}

	public SessionContext getSessionContext() throws RTXException {
		return validationCtx.context.getSessionContext();
	}

	public NavigationContext getNavigationContext() throws RTXException {
		return validationCtx.context;
	}

	public Locale getLocale() {
		return validationCtx.locale;
	}

	@Override
	public List<ValidatingFormElement> getChildren() {
		// The insertion-ordered set puts the base children first and drops elements that equal one
		// already present.
		Set<ValidatingFormElement> result = new LinkedHashSet<ValidatingFormElement>(
				super.getChildren());
		Set<String> indexedListProperties = validationCtx
				.getIndexedListProperties();
		for (Iterator<String> iterator = indexedListProperties
				.iterator(); iterator.hasNext();) {
			ValidatingFormElement formElement = validationCtx
					.getFormElement(this, iterator.next());
			// The context returns null when a bean value under an indexed property is not a List,
			// so that list is left out.
			if (formElement != null)
				result.add(formElement);
		}
		for (Iterator<String> iterator = validationCtx
				.getFormBasedViewComponentIds().iterator(); iterator
						.hasNext();) {
			ValidatingFormElement formElement = validationCtx
					.getFormElement(this, iterator.next());
			if (formElement != null)
				result.add(formElement);
		}
		return new ArrayList<ValidatingFormElement>(result);
	}

	public List<ValidatingField> getFieldsById(String id) throws RTXException {
		List<ValidatingField> fields = new ArrayList<ValidatingField>();
		// A field declared directly under this form gives a one-element list; otherwise the first
		// indexed list declaring the id gives one field per row, in row order. For example, "qty"
		// declared under a list with 3 rows gives 3 fields. An id found nowhere gives an empty
		// list.
		if (validationCtx.getFieldIds(getId()).contains(id)) {
			fields.add((ValidatingField) getElementById(id));
		} else {
			Set<String> indexedListProperties = validationCtx
					.getIndexedListProperties();
			for (Iterator<String> iterator = indexedListProperties
					.iterator(); iterator.hasNext();) {
				String indexedProperty = iterator.next();
				if (validationCtx.getFieldIds(indexedProperty).contains(id)) {
					ValidatingFieldContainerList rowContainer = (ValidatingFieldContainerList) getElementById(
							indexedProperty);
					int size = rowContainer.getSize();
					for (int i = 0; i < size; i++)
						fields.add((ValidatingField) rowContainer
								.getFieldContainerAt(i).getElementById(id));
					// Only the first matching list is used, even if a later indexed property
					// declares the same field id.
					break;
				}
			}
		}
		return fields;
	}

	public FormAwareService getValidatingFormAwareService() {
		return _currentFormAwareService;
	}

	@Override
	public NextValidationPolicy validateFor(
			ValidationRuleService<ValidatingForm> validationRule,
			FormAwareService formAwareService) throws ValidationException {
		try {
			// Set before the rule runs so errors it adds through addError get this component's id
			// and name.
			_currentFormAwareService = formAwareService;
			// The finally block pops this entry, keeping pushes and pops balanced even when
			// validate throws.
			ThreadLocalContext.pushService(validationRule.getId());
			if (LOG.isTraceEnabled()) {
				LOG.trace("Validation Rule: "
						+ validationRule.getClass().getName()
						+ "[name:" + validationRule.getName() + "][id:"
						+ validationRule.getId() + "]");
				LOG.trace("Validating Component: "
						+ formAwareService.getClass() + "[name:"
						+ formAwareService.getName() + "][id:"
						+ formAwareService.getId() + "]");
			}
			NextValidationPolicy nextValidationPolicy = validationRule
					.validate(this);
			if (LOG.isTraceEnabled()) {
				LOG.trace("NextValidationPolicy: " + nextValidationPolicy);
			}
			return nextValidationPolicy;
		} finally {
			// Cleared so that errors added after this call are not tagged with a stale component.
			_currentFormAwareService = null;
			ThreadLocalContext.popService();
		}
	}
}
