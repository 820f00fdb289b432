/*
 * Represents one bean-backed group of fields whose children are built on each call from the field
 * ids the validation context lists for this container's id.
 */
package com.cyderex.web.mvc.validation;

import com.cyderex.rtx.validation.ValidatingFieldContainer;
import com.cyderex.rtx.validation.ValidatingFormElement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class ValidatingFieldContainerImpl extends ValidatingFormElementImpl implements ValidatingFieldContainer {


	ValidatingFieldContainerImpl(String id, Object bean, ValidationContext validationCtx) {
		super(id, bean, validationCtx);
	}


	public List<? extends ValidatingFormElement> getChildren()  {
		// A LinkedHashSet keeps the context's id order while dropping equal elements, so two ids
		// resolving to the same element yield one child; ids with no element are skipped.
		Set<ValidatingFormElement> result = new LinkedHashSet<ValidatingFormElement>();
		for (String fieldId : validationCtx.getFieldIds(getId())) {
			ValidatingFormElement formElement = validationCtx.getFormElement(this, fieldId);
			if (formElement != null) {
				result.add(formElement);
			}
		}
		
		return new ArrayList<ValidatingFormElement>(result);                                                                          
	}
}
