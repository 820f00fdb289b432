/*
 * Collects name/value pairs for request scope and session scope, plus a logic path, and later
 * copies them into a NavigationContext. Callers fill the two maps through the add methods and then
 * call propagate, which writes every request entry with Scope.REQUEST and then every session entry
 * with Scope.SESSION. A repeated name overwrites the earlier value in its map.
 */
package com.cyderex.web.mvc.context;

import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NavigationContextInit {

	private final Map<Object, Object> requestContext = new HashMap<Object, Object>();
	private final Map<Object, Object> sessionContext = new HashMap<Object, Object>();
	private String logicPath;

	public void setLogicPath(String logicPath) {
		this.logicPath = logicPath;
	}

	public String getLogicPath() {
		return logicPath;
	}

	public void addToRequestContext(String name, Object value) {
		requestContext.put(name, value);
	}

	public void addToSessionContext(String name, Object value) {
		sessionContext.put(name, value);
	}

	public void propagate(NavigationContext navigationContext) {
		Iterator<Object> it = requestContext.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			navigationContext.set(key, requestContext.get(key),
					Scope.REQUEST);
		}
		it = sessionContext.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			navigationContext.set(key, sessionContext.get(key),
					Scope.SESSION);
		}
	}

	public String toString() {
		// String.valueOf turns a null logic path into the text null, so toString does not throw
		// before a path is set.
		StringBuilder builder = new StringBuilder(String.valueOf(this.logicPath))
				.append('{');
		builder.append("\n  REQUEST_CONTEXT:").append(requestContext);
		builder.append("\n  SESSION_CONTEXT:").append(sessionContext);
		builder.append("\n}");
		return builder.toString();
	}

}
