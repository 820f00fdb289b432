/*
 * Indexes, for one form submission, the form-based view components of the current page and of its
 * master page, if one exists. It keeps field definitions by id, field ids grouped by parent key
 * (an indexed list property, or the form id for plain fields), the indexed list property names and
 * the component ids. After these are filled it builds the root ValidatingFormImpl. The form and
 * its elements call back into getFormElement and getFieldIds, which create tree elements lazily
 * and cache them by the element the lookup starts from and the requested id.
 */
package com.cyderex.web.mvc.validation;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.FormField;
import com.cyderex.rtx.context.FormContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.localization.LocalizationService;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.validation.ValidatingField;
import com.cyderex.rtx.validation.ValidatingForm;
import com.cyderex.rtx.validation.ValidatingFormElement;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.form.PageFormBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;

public class ValidationContext {

	protected final NavigationContext context;

	protected final String formId;

	protected final PageFormBean formBean;

	protected final Locale locale;

	protected final RTXManager rtx;

	protected final LocalizationService i18nService;

	protected final FormContext formContext;

	private final ValidatingFormImpl form;

	/**
	 * The same id can map to different elements under different starting elements, such as one
	 * field instance per list row.
	 */
	private final Map<ImmutablePair<ValidatingFormElementImpl, String>, ValidatingFormElement> formElementMap = new HashMap<ImmutablePair<ValidatingFormElementImpl, String>, ValidatingFormElement>();

	/**
	 * A later definition with the same field id replaces an earlier one.
	 */
	private final Map<String, FormField> fieldMap = new HashMap<String, FormField>();

	/**
	 * Parent key to the field ids declared under it; one key may hold repeats, which getFieldIds
	 * removes.
	 */
	private final MultiValueMap fieldByParentMap = new MultiValueMap();

	private final Set<String> indexedListProperties = new LinkedHashSet<String>();

	private final Set<String> formComponents = new LinkedHashSet<String>();

	public ValidationContext(PageFormBean formBean, NavigationContext context,
			RTXManager rtx) throws RTXException {
		this.formBean = formBean;
		this.context = context;
		this.formId = formBean.getName();
		this.locale = WebConstants.LOCALE_KEY.get(context);
		this.rtx = rtx;
		i18nService = rtx.getLocalizationService();
		this.formContext = formBean.getFormContext();
		NavigationStatus status = context.getStatus();
		ModuleContext moduleContext = status.getModuleContext();
		PageService pageService = rtx.getPageService(status.getLogicPath());
		PageService mPageService = pageService
				.getMasterPageService(moduleContext);
		String mPageId = mPageService != null ? mPageService.getId() : null;
		List<FormAwareService> formBasedComponents = new ArrayList<FormAwareService>();
		// The current page's components are added before the master page's, so on a shared field
		// id the master page's definition ends up in fieldMap.
		formBasedComponents.addAll(rtx
				.getPageService(status.getLogicPath())
				.getFormBasedViewComponents());
		if (mPageId != null)
			formBasedComponents.addAll(
					rtx.getPageService(mPageId).getFormBasedViewComponents());
		for (FormAwareService form : formBasedComponents) {
			List<FormField> fields = form.getFields();
			if (fields != null) {
				for (FormField formField : fields) {
					if (formField.getIndexedListProperty() != null) {
						fieldByParentMap.put(formField.getIndexedListProperty(),
								formField.getId());
						indexedListProperties
								.add(formField.getIndexedListProperty());
					} else {
						fieldByParentMap.put(formId, formField.getId());
					}
					fieldMap.put(formField.getId(), formField);
				}
			}
			// A component id is recorded even when getFields returns null.
			formComponents.add(form.getId());
		}
		// Built last, so any reads of this context during construction see the filled indexes.
		this.form = new ValidatingFormImpl(this);
	}

	public ValidatingForm getForm() {
		return form;
	}

	/**
	 * Returns the element with the given id as seen from the given element,
	 * creating and caching it on first access.
	 */
	protected ValidatingFormElementImpl getFormElement(
			ValidatingFormElementImpl formElement, String id) {
		ValidatingForm form = getForm();
		// The form's own id resolves to the form directly and is never cached.
		if (formId.equals(id)) {
			return (ValidatingFormElementImpl) form;
		} else {
			if (formElement instanceof ValidatingField) {
				// A field holds no children, so the lookup continues from the container that holds
				// it.
				formElement = (ValidatingFormElementImpl) formElement
						.getParentElement();
			}
		}
		ImmutablePair<ValidatingFormElementImpl, String> key = ImmutablePair.of(
				formElement, id);
		ValidatingFormElementImpl result = (ValidatingFormElementImpl) formElementMap
				.get(key);
		// A null stored for a miss reads the same as no entry, so unmatched ids are resolved again
		// on each call.
		if (result != null)
			return result;
		if (indexedListProperties.contains(id)) {
			Object beanList = formBean.get(id);
			if (beanList instanceof List) {
				// The container wraps the bean's current list; if the bean value is not a List,
				// the result stays null.
				result = new ValidatingFieldContainerListImpl(
						List.class.cast(beanList), id, this);
				result.setParent((ValidatingFormElementImpl) form);
			}
		} else if (formComponents.contains(id)) {
			result = new ValidatingFieldContainerImpl(id, formBean, this);
			result.setParent((ValidatingFormElementImpl) form);
		} else if (getFieldIds(formElement.getId()).contains(id)) {
			result = new ValidatingFieldImpl(formElement.getBean(),
					fieldMap.get(id), this);
			result.setParent(formElement);

		} else if (getForm() != formElement && getFieldIds(formId).contains(id)) {
			// A form-level field reached from another container is still bound to the form bean
			// and parented to the form.
			result = new ValidatingFieldImpl(formBean, fieldMap.get(id), this);
			result.setParent((ValidatingFormElementImpl) form);
		} else if (formElement
				.getParentElement() instanceof ValidatingFieldContainerListImpl) {
			// The starting element is a row of a list: fields declared under the list id bind to
			// that row's bean.
			if (getFieldIds(formElement.getParentElement().getId())
					.contains(id)) {
				result = new ValidatingFieldImpl(formElement.getBean(),
						fieldMap.get(id), this);
				result.setParent(formElement);
			}
		} else if (formElement
				.getParentElement() instanceof ValidatingFieldContainerImpl) {
			// A nested plain container retries from its parent; the result is cached under the
			// parent's key, not this one.
			return getFormElement(
					(ValidatingFormElementImpl) formElement.getParentElement(),
					id);
		}
		formElementMap.put(key, result);
		return result;
	}

	protected Set<String> getFieldIds(String id) {
		// The check is > 0, so an id that starts with "[" is used unchanged.
		if (id.indexOf("[") > 0) {
			id = StringUtils.substringBefore(id, "[");
		}
		// MultiValueMap returns null for a key it has never seen.
		Collection<String> ids = fieldByParentMap.getCollection(id);
		if (ids == null)
			return Collections.emptySet();
		// Copied into a LinkedHashSet to drop repeated ids while keeping declaration order.
		return Collections
				.unmodifiableSet(new LinkedHashSet<String>(ids));
	}

	public Set<String> getIndexedListProperties() {
		return Collections.unmodifiableSet(indexedListProperties);
	}

	public Set<String> getFormBasedViewComponentIds() {
		return Collections.unmodifiableSet(formComponents);
	}

}
