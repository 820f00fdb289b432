package com.cyderex.web.mvc.context;

import com.cyderex.rtx.context.AbstractContextKey;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Represents a context <em>Entry</em> that is stored in the {@link ServletRequest} request
 * context.
 * <p>
 * If no request attribute is set, the value is read from the request parameter
 * with the same name.
 * 
 * @param <T>
 */

public final class ServletRequestKey<T> extends AbstractContextKey<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new <em>ServletRequestKey</em> entry instance.
	 * 
	 * @param key
	 * @param type
	 */
	public ServletRequestKey(String key, Class<T> type) {
		super(key, type);
	}

	/**
	 * Sets the value for this context entry instance.
	 * 
	 * @param servletRequest
	 * @param value
	 */
	public void set(HttpServletRequest servletRequest, T value) {
		// A null value removes only the attribute; a request parameter with the same name stays
		// readable through get.
		if (value != null)
			servletRequest.setAttribute(this.name, value);
		else
			servletRequest.removeAttribute(this.name);
	}

	/**
	 * Returns the value assigned to this context entry instance.
	 * 
	 * @param servletRequest
	 * @return a {@link T} instance
	 */
	public T get(ServletRequest servletRequest) {
		Object value = servletRequest.getAttribute(this.name);
		// A missing attribute falls back to the request parameter, which is a String, so this
		// succeeds only when T accepts a String; otherwise cast throws ClassCastException.
		if (value == null)
			return this.type.cast(servletRequest.getParameter(this.name));
		else
			return this.type.cast(value);
	}
}
