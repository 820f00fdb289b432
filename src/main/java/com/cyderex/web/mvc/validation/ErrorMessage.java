/*
 * Wraps a framework ValidationError as a Spring FieldError so it can be reported through Spring
 * binding. The message text is resolved once, in the constructor, using the locale from the
 * request's RequestContext. The rejected value is looked up from the wrapped error on each call.
 */
package com.cyderex.web.mvc.validation;

import com.cyderex.data.validation.ValidationError;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.validation.ValidationErrors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.FieldError;
import org.springframework.web.servlet.support.RequestContext;

public class ErrorMessage extends FieldError {

	private static final long serialVersionUID = 1L;

	private final ValidationError error;

	public ErrorMessage(String objectName, String key, ValidationError error, HttpServletRequest request, RTXManager rtx) {
        super(objectName, key, ValidationErrors.computeMessage(error, new RequestContext(request)
            .getLocale(), rtx));
		this.error = error;
	}
	
	@Override
	public Object getRejectedValue() {
		return error.get("propertyValue");
	}
}
