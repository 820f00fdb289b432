package com.cyderex.web.mvc.resource;

import com.cyderex.web.mvc.exceptions.WebException;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for building the base URI for a project. 
 */
public final class BaseUri {

	/**
	 * The string used to separate the protocol from the rest of the URI
	 */
	private static final String PROTOCOL_SEPARATOR = "://";
	
	/**
	 * The string used to separate the port from the host
	 */
	private static final String PORT_SEPARATOR = ":";
	
	private BaseUri() {}
	
	/**
	 * @param request the current request
	 * @param servletContext the servlet context
	 * @return the base URI for a given request
	 * @throws WebException in case of errors in building URI
	 */
	public static String get(HttpServletRequest request, ServletContext servletContext) throws WebException {
		// Whether the URI is secure is decided from the request itself.
		return get(Requests.isSecure(request), servletContext, request);
	}
	
	/**
	 * @param secure a flag indicating whether the request is secure or not
	 * @param request the current request
	 * @param servletContext the servlet context
	 * @return the base URI to be used in case of a secure or non secure request
	 * @throws WebException in case of errors in building URI 
	 */
	public static String get(final boolean secure, HttpServletRequest request, ServletContext servletContext) throws WebException {
		// Same as the private overload; only the argument order differs.
		return get(secure, servletContext, request);
	}
	
	/**
	 * Returns the URI given a servlet context, a servlet request and a flag indicating whether the request is secure.
	 * @param secure a flag indicating whether the request is secure or not
	 * @param servletContext the servlet context
	 * @param request the current request
	 * @return the base URI made of protocol, host, optional port and context path
	 * @throws WebException in case of errors in building URI 
	 */
	private static String get(boolean secure, ServletContext servletContext, ServletRequest request) throws WebException {
		StringBuffer url = new StringBuffer();
		String protocol = Requests.getProtocol(secure, servletContext, request);
		url.append(protocol);
		url.append(PROTOCOL_SEPARATOR);
		url.append(Requests.getHost(servletContext, request));
		int port = Requests.getPort(secure, servletContext, request);
		if(Requests.isPortRequired(protocol, port)) {
			url.append(PORT_SEPARATOR);
			url.append(Integer.toString(port));
		}
		// The context path is appended as returned; no slash is added in front of it.
		url.append(Requests.getContextPath(servletContext, request));
		return url.toString();
	}
}
