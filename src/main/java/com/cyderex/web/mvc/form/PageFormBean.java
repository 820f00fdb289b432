/*
 * Validates the form for the link that submitted the request by delegating to FormValidator. It
 * returns the collected errors, and an empty list means the form passed.
 */
package com.cyderex.web.mvc.form;

import com.cyderex.data.validation.ValidationError;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.validation.ValidatingFormBean;
import com.cyderex.web.mvc.validation.FormValidator;
import com.cyderex.web.mvc.validation.ValidationContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Default form bean implementation for page operation.
 */
public class PageFormBean extends AbstractFormBean implements ValidatingFormBean {
  private static final long serialVersionUID = 1;

  @Override
  public List<ValidationError> validate(NavigationContext context, RTXManager rtx) throws RTXException {
    if (log.isDebugEnabled()) {
      log.debug("Validating form bean");
    }
    List<ValidationError> errors = new ArrayList<ValidationError>();
    try {
      String linkId = context.getStatus().getLinkId();
      // Without a link id no validation runs, and the empty list is returned, so the caller sees
      // no errors.
      if (StringUtils.isBlank(linkId)) {
        log.error("Unrecognized pressed button, the request parameter/attribute named 'button:<linkId>' is missing");
        return errors;
      }
      ValidationContext validationContext = new ValidationContext(this, context, rtx);
      // FormValidator records errors on the validation context's form. They are copied from there
      // into the returned list.
      FormValidator.validate(validationContext);
      errors.addAll(validationContext.getForm().getValidationErrors());
      if (!errors.isEmpty()) {
        if (log.isDebugEnabled()) {
          log.debug("Form validation failed for link: " + linkId);
          log.debug("Validation errors: " + errors.toString());
        }
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Form validation succeeded for link: " + linkId);
        }
      }
    } catch (Throwable e) {
      // Any Throwable, Errors included, is logged and rethrown as an RTXException naming this
      // bean.
      String errorMessage = "Validation Exception: " + e.getMessage();
      log.error(errorMessage, e);
      throw new RTXException("An error occurred validating the form bean " + getName(), e);
    }
    return errors;
  }
}
