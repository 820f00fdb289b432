package com.cyderex.web.mvc.context;

import com.cyderex.rtx.context.AbstractContextKey;

import javax.servlet.http.HttpSession;

/**
 * Represents a context <em>Entry</em> that is stored in the {@link HttpSession}
 * session.
 *
 * @param <T>
 */

public final class HttpSessionKey<T> extends AbstractContextKey<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new <em>HttpSessionKey</em> entry instance.
	 * 
	 * @param key
	 * @param type
	 */
	public HttpSessionKey(String key, Class<T> type) {
		super(key, type);
	}

	/**
	 * Sets the value for this context entry instance.
	 * 
	 * @param session
	 * @param value
	 */
	public void set(HttpSession session, T value) {
		// A null value removes the attribute, so a later get returns null instead of an earlier
		// value.
		if (value != null)
			session.setAttribute(this.name, value);
		else
			session.removeAttribute(this.name);
	}

	/**
	 * Returns the value assigned to this context entry instance.
	 * 
	 * @param session
	 * @return a {@link T} instance
	 */
	public T get(HttpSession session) {
		// Class.cast passes null through and throws ClassCastException if another type is stored
		// under this name.
		return this.type.cast(session.getAttribute(this.name));
	}
}
