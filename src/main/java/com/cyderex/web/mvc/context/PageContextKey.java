package com.cyderex.web.mvc.context;

import com.cyderex.rtx.context.AbstractContextKey;

import javax.servlet.jsp.PageContext;

/**
 * Represents a context <em>Entry</em> that is not directly stored in the
 * request context, but rather in the {@link PageContext} page context.
 * 
 * @param <T>
 */

public final class PageContextKey<T> extends AbstractContextKey<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new <em>PageContextKey</em> entry instance.
	 * 
	 * @param name
	 * @param type
	 */
	public PageContextKey(String name, Class<T> type) {
		super(name, type);
	}

	/**
	 * Sets the value for this context entry instance.
	 * 
	 * @param pageContext
	 * @param value
	 */
	public void set(PageContext pageContext, T value) {
		// A null value removes the page attribute, so no null entry is ever stored through this
		// key.
		if (value != null)
			pageContext.setAttribute(this.name, value);
		else
			pageContext.removeAttribute(this.name);
	}

	/**
	 * Returns the value assigned to this context entry instance.
	 * 
	 * @param pageContext
	 * @return a {@link T} instance
	 */
	public T get(PageContext pageContext) {
		// Class.cast returns null for a missing attribute and throws ClassCastException when the
		// stored value has another type.
		return this.type.cast(pageContext.getAttribute(this.name));
	}
}
