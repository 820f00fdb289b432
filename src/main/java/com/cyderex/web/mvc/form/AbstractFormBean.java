package com.cyderex.web.mvc.form;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.ContextFactory;
import com.cyderex.rtx.context.FormContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Abstract class for formbean, subclasses could decide to use generic setter and
 * getter to access formbean properties or to create some of type-safe getter.
 */
public abstract class AbstractFormBean implements FormBean {
	private static final long serialVersionUID = 1L;
	protected final transient Log log = LogFactory.getLog(getClass());
	private FormBean parentFormBean;
	private String lastURL;
	/**
	 * Used only by a bean without a parent; nested beans use the root bean's context.
	 */
	private FormContext formContext = ContextFactory.createNewFormContext();
	private Map<String, Object> formProperties = Collections
			.synchronizedMap(new HashMap<String, Object>());

	protected AbstractFormBean() {
		this(null);
	}

	/**
	 * Constructor based on explicit parent formbean
	 * 
	 * @param parentFormBean
	 */
	protected AbstractFormBean(FormBean parentFormBean) {
		setParentFormBean(parentFormBean);
		// The parent is set first so that init can see it. init runs inside this constructor,
		// before any subclass field initializers have run.
		init();
	}

	/**
	 * Set the parent FormBean
	 * 
	 * @param parentFormBean
	 */
	protected void setParentFormBean(FormBean parentFormBean) {
		this.parentFormBean = parentFormBean;
	}

	/**
	 * Init the formbean, this is the only place where subclass can initialize some
	 * property before the formbean is actually available. Cannot access or modify
	 * the current formbean yet, only initialize property.
	 */
	protected void init() {
	}

	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	/**
	 * Nested beans share the root bean's last URL; only the root may set it.
	 */
	public String getLastURL() {
		if(parentFormBean != null){
			return parentFormBean.getLastURL();
		}
		return lastURL;
	}

	public void setLastURL(String lastURL) {
		if(parentFormBean != null){
			throw new UnsupportedOperationException("Operation not allowed on nested from-bean");
		}
		this.lastURL = lastURL;
	}

	public FormContext getFormContext() {
		if(parentFormBean != null){
			return parentFormBean.getFormContext();
		}
		return formContext;
	}

	public Map<String, Object> getFormProperties() {
		// Read-only view. Changes must go through set so that nested beans get their parent
		// linked.
		return Collections.unmodifiableMap(formProperties);
	}

	public void set(String propertyName, Object value) {
		// Storing a form bean makes this bean its parent, so it shares this bean's form context
		// and last URL. Any previous parent is replaced.
		if (value instanceof AbstractFormBean) {
			((AbstractFormBean) value).setParentFormBean(this);
		}
		formProperties.put(propertyName, value);
	}

	public Object get(String propertyName) {
		return formProperties.get(propertyName);
	}

	/**
	 * Type-safe setter, subclasses should not need to override this method and
	 * should use this method to set the correct property value type
	 * 
	 * @param propertyName
	 *            name of the property, cannot be null
	 * @param value
	 *            value of the property, can be null
	 * @param valueType
	 *            the type of the property to be setted, cannot be null
	 */
	protected void set(String propertyName, Object value, Class<?> valueType) {
		if (value != null) {
			// A null value is stored as null without conversion.
			value = ConvertUtils.convert(value, valueType);
		}
		set(propertyName, value);
	}

	/**
	 * Type-safe getter, subclasses should not need to override this method and
	 * should use this method to cast into the correct formbean property type
	 * 
	 * @param propertyName
	 *            name of the property, cannot be null
	 * @param type
	 *            the type of the property, cannot be null
	 * @return the value of the property after conversion to the specified type,
	 *         can be null
	 */
	protected Object get(String propertyName, Class<?> type) {
		Object value = formProperties.get(propertyName);
		if (value != null) {
			value = ConvertUtils.convert(value, type);
		}
		return value;
	}

	/**
	 * Return formbean property as string, uses {@link #get(String)}
	 * 
	 * @param propertyName
	 *            name of the property, cannot be null
	 * @return string representation of formbean property value or null
	 */
	public String getString(String propertyName) {
		Object value = get(propertyName);
		if (value instanceof String) {
			return (String) value;
		}
		if (value != null) {
			return value.toString();
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
		sb.append("{\n");
		// Output has one line per property, e.g. "  name=value".
		for (Map.Entry<String, Object> entry : formProperties.entrySet()) {
			sb.append("  ").append(entry.getKey()).append('=').append(entry.getValue())
					.append("\n");
		}
		sb.append("}");
		return sb.toString();
	}
}
