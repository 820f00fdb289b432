package com.cyderex.web.mvc.context;

import com.cyderex.rtx.context.AbstractContextKey;

import javax.servlet.ServletContext;

/**
 * Represents a context <em>Entry</em> that is stored in the
 * {@link ServletContext} servlet context.
 * 
 * @param <T>
 */

public final class ServletContextKey<T> extends AbstractContextKey<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new <em>ServletContextKey</em> entry instance.
	 * 
	 * @param key
	 * @param type
	 */
	public ServletContextKey(String key, Class<T> type) {
		super(key, type);
	}

	/**
	 * Sets the value for this context entry instance.
	 * 
	 * @param servletContext
	 * @param value
	 */
	public void set(ServletContext servletContext, T value) {
		// A null value removes the attribute; the servlet context is shared by every request of
		// the application.
		if (value != null)
			servletContext.setAttribute(this.name, value);
		else
			servletContext.removeAttribute(this.name);
	}

	/**
	 * Returns the value assigned to this context entry instance.
	 * 
	 * @param servletContext
	 * @return a {@link T} instance
	 */
	public T get(ServletContext servletContext) {
		// Class.cast returns null for a missing attribute and throws ClassCastException when the
		// stored value has another type.
		return this.type.cast(servletContext.getAttribute(this.name));
	}
}
