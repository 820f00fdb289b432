/*
 * Base for form elements: holds an id, the backing bean and the shared validation context, and
 * answers form and element lookups by delegating to that context. getName returns null here; the
 * field implementation overrides it with the field's name.
 */
package com.cyderex.web.mvc.validation;

import com.cyderex.data.validation.ValidatingElement;
import com.cyderex.rtx.validation.ValidatingForm;
import com.cyderex.rtx.validation.ValidatingFormElement;

class ValidatingFormElementImpl implements ValidatingFormElement {
    protected final ValidationContext validationCtx;
    private final String id;
    private final Object bean;
    protected ValidatingFormElementImpl parent;
    ValidatingFormElementImpl(String id, Object bean, ValidationContext validationCtx) {
        this.id = id;
        this.bean = bean;
        this.validationCtx = validationCtx;
    }

	public ValidatingForm getForm() {
		return validationCtx.getForm();
	}

	public final String getId() {
		return id;
	}

	public String getName() {
		return null;
	}

	public Object getBean() {
		return bean;
	}

	public ValidatingFormElement getParentElement() {
		return parent;
	}

	public <T extends ValidatingElement> T getElementById(String id) {
		return (T)validationCtx.getFormElement(this, id);
	}
	
	void setParent(ValidatingFormElementImpl parent) {
		// Assigning a different parent once one is set throws, so an element keeps one parent for
		// its lifetime; setting the same parent again does nothing.
		if (this.parent != null && this.parent != parent) {
			throw new UnsupportedOperationException("Unable to change parent of a form element");
		}
		this.parent = parent;
	}

	@Override
	public String toString() {
		return getId();
	}
}
