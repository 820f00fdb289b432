/*
 * Exposes one form field backed by a bean property, read and written either through a NestedForm
 * or through bean-property reflection under the field id plus an optional suffix. For a localized
 * field, the user's text lives in a companion property with the _locale suffix. delocalize parses
 * that text once, using the locale pattern, and writes the canonical value into the main property;
 * getValue and getValues call it first. Blob fields read their value from .file, .clear and
 * .preload sub-properties instead. Recording an error marks the field invalid and adds the error,
 * carrying the value and names, to the form.
 */
package com.cyderex.web.mvc.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.FormField;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.ValueLocalizer;
import com.cyderex.rtx.validation.NestedForm;
import com.cyderex.rtx.validation.TypeValidationException;
import com.cyderex.rtx.validation.ValidatingField;
import com.cyderex.rtx.validation.ValidatingFieldContainer;
import com.cyderex.rtx.validation.ValidatingFormElement;
import com.cyderex.rtx.validation.ValidationRuleService;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

class ValidatingFieldImpl extends ValidatingFormElementImpl implements ValidatingField {
    
    private static final Log LOG = LogFactory.getLog(ValidatingField.class);
    
    private static final String FIELD_LOCALE_SUFFIX = "_locale";

  private final FormField field;
  
  private final Object bean;
  

  /**
   * Set in delocalize's finally block, so parsing happens at most once per instance, even after a
   * failed attempt.
   */
  private boolean valueDelocalized = false;
  
  /**
   * Set only by addError and never reset, so isValid stays false once any error is recorded.
   */
  private boolean validationFailed = false;
  
  


  /**
   * Creates a new ValidatingFieldImpl instance
   * @param bean 
   * @param field
   * @param validationCtx 
   */
  ValidatingFieldImpl(Object bean, FormField field, ValidationContext validationCtx) {
    super(field.getId(), bean, validationCtx);
	this.bean = bean;
    this.field = field;
  }

  public FormAwareService getFormAwareService() {
    return field.getFormAwareService();
  }

  public String getName() {
    return field.getName();
  }

  public String getInputValue() throws ValidationException {
	// A null bean yields null from every getter rather than a lookup failure.
	if (bean == null) {
		return null;
	}
	String value = null;
  	if ("blob".equals(field.getType())) {
  		String clearValue = BeanHelper.asString(getFieldValue(".clear"));
  		// A set clear flag means the upload is being removed, so there is no input value; the flag
  		// counts when it is "1" or a string BooleanUtils reads as true, such as true or yes.
  		if ("1".equals(clearValue) || BooleanUtils.toBoolean(clearValue)) { 
  			return null;
  		}
  		value = BeanHelper.asString(getFieldValue(".file"));
  		if (StringUtils.isBlank(value)) {
        	String preload = BeanHelper.asString(getFieldValue(".preload"));
        	// With no new file, the previously loaded value is used, cut to its last path segment,
        	// e.g. docs/a.pdf becomes a.pdf.
        	if (!StringUtils.isBlank(preload) && preload.indexOf("/") >= 0) {
        		preload = StringUtils.substringAfterLast(preload, "/");
        	}
  			return preload;
  		}
  	} else {
	    // Localized fields report the user's raw text held under the _locale suffix, not the
	    // parsed value.
	    value = BeanHelper.asString(getFieldValue(field.isLocalized() ? FIELD_LOCALE_SUFFIX : null));
  	}
    return value;
  }

  public String[] getInputValues() throws ValidationException {
    if (bean == null)
      return null;
    if ("blob".equals(field.getType())) {
    	// Blob fields have one value, so the array just wraps the single input value.
    	return new String[]{getInputValue()};
    }
    return BeanHelper.asStringArray(getFieldValue(field.isLocalized() ? FIELD_LOCALE_SUFFIX : null));
  }

  @SuppressWarnings("unchecked")  
  public <T> T getValue() throws ValidationException {
	if (bean == null) {
		return null;
	}
  	if ("blob".equals(field.getType())) {
  		return (T)getFieldValue(".file");
  	} else {
		try {
			// A parse failure here records an error and throws; the wrapping exception keeps the
			// TypeValidationException as its cause, which FormValidator looks for.
			delocalize(false);
		} catch (Throwable t) {
			throw new ValidationException("An error occurred delocalizing value for field " +
					getName() + "[" + getId() + "]", t);
		}
		try {
			// The stored string is converted to the generic type that the i18n service maps the
			// field's declared type to.
			return (T)LocalizationHelper.getTypedValue(getRealType(), BeanHelper.asString(getFieldValue(null)));
		} catch (Throwable t) {
			throw new ValidationException("An error occurred converting value type for field " +
					getName() + "[" + getId() + "]", t);
		}
  	}
  }

  @SuppressWarnings("unchecked")  
  public <T> T getRawValue() throws ValidationException {
	// Raw values are never held by this field, matching hasRawValue returning false.
	throw new UnsupportedOperationException();
  }
  
  public boolean hasRawValue() {
	return false;
  }

  public Object[] getValues() throws ValidationException {
    if (bean == null)
      return null;
	try {
		delocalize(false);
	} catch (Throwable t) {
		throw new ValidationException("An error occurred delocalizing value for field " +
				getName() + "[" + getId() + "]", t);
	}
    Object[] objValues = BeanHelper.asObjectArray(getFieldValue(null));
    Object[] typedValues = new Object[objValues.length]; 
    // Blob values pass through unconverted; other values are each converted, and one failing
    // element fails the whole call.
    if ("blob".equals(field.getType())) {
    	System.arraycopy(objValues, 0, typedValues, 0, objValues.length);
    } else {
		try {
		    for (int i=0; i < typedValues.length; i++) {
		    	typedValues[i] = LocalizationHelper.getTypedValue(getRealType(), BeanHelper.asString(objValues[i]));
		    }
		} catch (Throwable t) {
			throw new ValidationException("An error occurred converting value type for field " +
					getName() + "[" + getId() + "]", t);
		}
    }
    return typedValues;
  }

  public ValidationError addError(String bundleKey) throws ValidationException {
	validationFailed = true;
	
	ValidationError error = new ValidationError(bundleKey);
	// The key names the bound property, including the _locale suffix and, for list rows, the
	// service-qualified row index, as built in getErrorKey.
	error.key(getErrorKey());
	error.element(this);
	error.arg("propertyValue", getInputValue());
	error.arg("objectName", getFormAwareService().getName());
	error.arg("propertyName", getName());
	
	((ValidatingFormImpl)getForm()).addError(error);
	if (LOG.isTraceEnabled()) {
		LOG.trace("Validation Error: " + error);
	}
	return error;
  }

  public boolean isValid() {
    return !validationFailed;
  }

  
  public void delocalize(boolean silent) throws Exception {
     // A non-localized field has nothing to parse, and an already processed field is never parsed
     // a second time.
     if (valueDelocalized || !field.isLocalized())
        return;
    try {
      Object objValue = null;
      try {
        // The _locale companion is preferred; the main property is used when the companion is null
        // or unreadable, and the first read error is rethrown only if both reads fail.
        objValue = getFieldValue(FIELD_LOCALE_SUFFIX);
    	if (objValue == null) // compatibility with methods and old deploy
          objValue = getFieldValue(null);
      } catch (Exception e1) {
  	    try {
  	      objValue = getFieldValue(null);
        } catch (Exception e) {
          throw e1;
        }
  	  }
  	  Object typedValue = null;
  	  if (objValue != null) {
  	  	
        // The pattern depends on the field's declared type and the context locale, while the
        // localizer is chosen by the generic type.
        String pattern = validationCtx.i18nService.getPattern(field.getType(), validationCtx.locale);
        ValueLocalizer valueLocalizer = LocalizationHelper.getLocalizer(getRealType());
        if (objValue.getClass().isArray()) {
          // For multi-valued input, each non-blank element is parsed in place and blank ones are
          // kept as they are; an empty array leaves typedValue null, which clears the property.
          Object[] values = BeanHelper.asStringArray(objValue);
          if (!ArrayUtils.isEmpty(values)) {
  	    	for (int i=0; i < values.length; i++) {
  	    	  if (!StringUtils.isBlank((String)values[i])) {
                values[i] = BeanHelper.asString(valueLocalizer.delocalize((String)values[i], validationCtx.locale, pattern));
  	    	  }
  	    	}
    		typedValue = values;
  	      }
        } else {
          typedValue = BeanHelper.asString(objValue);
          if (!StringUtils.isBlank((String)typedValue)) {
            typedValue = BeanHelper.asString(valueLocalizer.delocalize((String)typedValue, validationCtx.locale, pattern));
  	      }
        }
      }
  	  // Writes the parsed value back to the main property; for a blob, a null also clears the
  	  // preload and sets the clear flag to false.
  	  setValue(typedValue);
    } 
  	catch (Throwable t) {
      // In silent mode any failure is dropped and the property may stay unparsed; otherwise an
      // error keyed by the capitalized type name plus Validation is added with the expected
      // pattern, e.g. type name date gives DateValidation.
      if (!silent) {
	      String typeName = StringUtils.capitalize(validationCtx.i18nService.getTypeName(field.getType()));
	      addError(typeName + "Validation").arg("pattern", validationCtx.i18nService.getPattern(field.getType(), validationCtx.locale));
	      throw new TypeValidationException("Unable to delocalize field '" + field.getId() + "'", t);
      }
  	}
    finally {
	  // Marked done even on failure, so the same type error is never recorded twice for this
	  // field.
	  valueDelocalized = true;
  	}
  }

  private String getRealType() {
	  return validationCtx.i18nService.getGenericType(field.getType());
  }
  
  public void setValue(Object value) throws ValidationException {
    setValue(null, value);
    // Clearing a blob also resets its companions, which use underscore suffixes, unlike the dotted
    // ones the getters read.
    if (value == null && "blob".equals(field.getType())) {
    	setValue("_preload", null);
    	setValue("_clear", "false");
    }
  }
  
  private void setValue(String fieldNameSuffix, Object value) throws ValidationException {
	String propName = getId() + StringUtils.defaultString(fieldNameSuffix);
    try {
    	// NestedForm beans resolve property names themselves; other beans are written only when
    	// the property is writable, and otherwise the write is skipped without error.
    	if (bean instanceof NestedForm) {
    		((NestedForm)bean).setValue(propName, value);    	
    	} else if (PropertyUtils.isWriteable(bean, propName)){
			PropertyUtils.setProperty(bean, propName , value);
		}
    } catch (Exception e) {
    	throw new ValidationException("Unable to set property '" + propName +"' for field " + getId(), e);
    }
  }
  
  private Object getFieldValue(String fieldNameSuffix) throws ValidationException {
    String propName = getId() + StringUtils.defaultString(fieldNameSuffix);
    try {
		if (bean instanceof NestedForm) {
			return ((NestedForm)bean).getValue(propName);    	
		} else if (PropertyUtils.isReadable(bean, propName)){
			return PropertyUtils.getProperty(bean, propName);
		}
		return null;
	} catch (Exception e) {
		throw new ValidationException("Unable to get property '" + propName +"' for field " + getId(), e);
	}
  }

  private String getErrorKey() {
        String key = getId();
        if (this.field.isLocalized()) {
            key += "_locale";
        }
        
        ValidatingFormElement formElement;
        
        // For a list row, e.g. service id orders, row index 2 and a localized field qty, the key
        // becomes orders[2].qty_locale; other fields keep just their id and suffix.
        if (this.field.getIndexedListProperty() != null &&
             ((formElement = this.getParentElement().getParentElement()) instanceof ValidatingFieldContainerListImpl)) {
            
            ValidatingFieldContainer fieldContanier = (ValidatingFieldContainer) this.getParentElement();
            
            key = this.field.getFormAwareService().getId() + "[" + 
                ((ValidatingFieldContainerListImpl) formElement).indexOf( fieldContanier ) +
                "]." + key;
            
        }
        
        return key;
  }
  

  @Override
  public String toString() {
	String inputValue = null;
	// Read errors are ignored so the field can always be logged; the input value then shows as
	// null.
	try {
		inputValue= getInputValue();
	} catch (Exception e) {
	}
	return getName() + "[id:" + getId() + "]" + "[inputValue:" + inputValue + "]";
  }


  public NextValidationPolicy validateFor(ValidationRuleService<ValidatingField> validationRule)
		throws ValidationException {
	try {
		// The rule's id is pushed only while the rule runs and popped in finally, so the
		// thread-local stack stays balanced even when the rule throws.
		ThreadLocalContext.pushService(validationRule.getId());
		if (LOG.isTraceEnabled()) {
			LOG.trace("Validation Rule: " + validationRule.getClass().getName() +
					"[name:" + validationRule.getName() + "]" + 
					"[id:" + validationRule.getId() + "]");
			LOG.trace("Validating Field: " + this);
		}
		NextValidationPolicy nextValidationPolicy = validationRule.validate(this);
		if (LOG.isTraceEnabled()) {
			LOG.trace("NextValidationPolicy: " + nextValidationPolicy);
		}
		return nextValidationPolicy;
	} finally {
		ThreadLocalContext.popService();
	}
  }
  
}
