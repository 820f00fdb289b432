/*
 * Wraps a request so that names passed to removeParameter vanish from every parameter view. Single
 * lookups return null, the name enumeration and the parameter map leave them out, and their pairs
 * are cut from the raw query string. Removed names accumulate for the wrapper's lifetime and
 * cannot be restored. The query-string regex is built lazily from that set and discarded whenever
 * a name is added.
 */
package com.cyderex.web.mvc.resource;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;

/**
 * HttpServletRequest decorator that allows modifying request query string and
 * parameters.
 */
public class HttpServletRequestModifier extends HttpServletRequestWrapper {

	private final Set/* <String> */removedParameters = new HashSet/* <String> */();
	/**
	 * Compiled form of removedParameters used by getQueryString; null means it must be rebuilt
	 * from the current set.
	 */
	private Pattern removedParametersPattern = null;

	/**
	 * Constructor
	 * @param request
	 */
	public HttpServletRequestModifier(HttpServletRequest request) {
		super(request);
	}

	/*
	 * @see javax.servlet.http.HttpServletRequestWrapper#getParameter(java.lang.String)
	 */
	public String getParameter(String name) {
		if (removedParameters.contains(name)) {
			return null;
		}
		return super.getParameter(name);
	}

	/*
	 * @see javax.servlet.http.HttpServletRequestWrapper#getParameterNames()
	 */
	public Enumeration getParameterNames() {
		// Surviving names are copied first, so the returned enumeration is a snapshot.
		final List/* <String> */names = new ArrayList/* <String> */();
		Enumeration en = super.getParameterNames();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			if (!removedParameters.contains(name)) {
				names.add(name);
			}
		}
		final Iterator iter = names.iterator();
		return new Enumeration() {
			public boolean hasMoreElements() {
				return iter.hasNext();
			}

			public Object nextElement() {
				return iter.next();
			}
		};
	}

	/*
	 * @see javax.servlet.http.HttpServletRequestWrapper#getParameterValues(java.lang.String)
	 */
	public String[] getParameterValues(String name) {
		if (removedParameters.contains(name)) {
			return null;
		}
		return super.getParameterValues(name);
	}

	/*
	 * @see javax.servlet.http.HttpServletRequestWrapper#getParameterMap()
	 */
	public Map getParameterMap() {
		// The map is copied before names are removed, so this method leaves the wrapped request's
		// map untouched.
		Map/* <String,String> */paramsMap = new HashMap/* <String,String> */(super.getParameterMap());
		Iterator/* <String> */iter = removedParameters.iterator();
		while (iter.hasNext()) {
			paramsMap.remove(iter.next());
		}
		return paramsMap;
	}

	/*
	 * @see javax.servlet.http.HttpServletRequestWrapper#getQueryString()
	 */
	public String getQueryString() {
		String query = super.getQueryString();
		if (query != null) {
			// Example with "b" removed: "a=1&b=2&c=3" becomes "a=1&c=3", and "b=2&c=3" becomes
			// "c=3". A query left blank is returned as null.
			query = getRemovedParametersQueryStringPattern().matcher(query)
					.replaceAll("");
			if (StringUtils.isBlank(query)) {
				query = null;
			}
		}
		return query;
	}

	private synchronized Pattern getRemovedParametersQueryStringPattern() {
		if (removedParametersPattern == null) {
			StringBuffer s = new StringBuffer();
			s.append("(?=(?:^|\\G|&)((?:");
			Iterator/* <String> */iter = removedParameters.iterator();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				s.append("\\Q");
				// Each name is quoted with \Q...\E. Any "\E" inside a name closes the quote, is
				// emitted as an escaped literal, and then the quote is reopened, so the name
				// cannot end the quote early.
				s.append(StringUtils.replace(name, "\\E", "\\E\\\\E\\Q"));
				s.append("\\E");
				if (iter.hasNext()) {
					s.append("|");
				}
			}
			// The lookahead captures a whole pair (name plus optional =value) that starts at the
			// beginning, at the previous match end, or after '&'. The match then removes that pair
			// with its trailing '&', or with its leading '&' when the pair is not first.
			s.append(")(?:=[^&]*)?)(?:&|$))(?:(?:^|\\G)\\1(?:&|$)|&\\1(?=&|$))");
			removedParametersPattern = Pattern.compile(s.toString());
		}
		return removedParametersPattern;
	}

	/**
	 * Remove the request parameters tied to the name.
	 * 
	 * @param name
	 */
	public void removeParameter(String name) {
		if (name == null) {
			throw new NullPointerException();
		}
		synchronized (this) {
			removedParameters.add(name);
			// The pattern is reset under the same lock as its getter, so the next getQueryString
			// rebuilds it with this name included.
			removedParametersPattern = null;
		}
	}

}
