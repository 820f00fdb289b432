/*
 * Collects response header settings through chained calls on an instance from newBuilder, then
 * writes them all to an HttpServletResponse in apply; the static setters can also be used on their
 * own. options and accessControl share one set of allowed methods, so the Allow and
 * Access-Control-Allow-Methods headers carry the same list. That list falls back to
 * Requests.DEFAULT_METHODS when no methods were given. Every access-control call first creates the
 * allowed request and response header sets with their default entries, then adds to them.
 */
package com.cyderex.web.mvc.resource;

import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public final class Headers {

	public static final String AUTHORIZATION_HEADER_NAME = "Authorization";
	
	private ContentType contentType;
	private String contentDisposition;
	/**
	 * Left at zero, this writes no Content-Length header.
	 */
	private long contentLength;
	private boolean options;
	private boolean noCache;
	private boolean gzip;
	private boolean accessControl;
	/**
	 * Stays null until options or accessControl receives methods, and keeps them in insertion
	 * order without duplicates.
	 */
	private Set<Method> allowedMethods;
	private Set<String> allowedRequestHeaders;
	private Set<String> allowedResponseHeaders;
	
	private Headers() {
	}
	
	private void initAccessControl() {
	    // The guard makes repeated calls keep headers added earlier instead of resetting them to
	    // the defaults.
	    if(!this.accessControl) {
	        this.accessControl = true;
	        this.allowedRequestHeaders = new LinkedHashSet<String>();
	        this.allowedResponseHeaders = new LinkedHashSet<String>();
	        allowedRequestHeaders.add("accept");
	        allowedRequestHeaders.add("content-type");
	        allowedRequestHeaders.add("content-encoding");
	        allowedRequestHeaders.add("accept-encoding");
	        allowedResponseHeaders.add("Content-Disposition");
	        allowedResponseHeaders.add("Content-Encoding");
	    }
	}
	
	public static Headers newBuilder() {
		return new Headers();
	}
	
	public Headers options(Method... methods) {
		this.options = true;
		if (!ArrayUtils.isEmpty(methods)) {
			// A non-empty call replaces any methods already collected, including those from an
			// earlier accessControl call. An empty call leaves the set as it is.
			this.allowedMethods = new LinkedHashSet<Method>();
			for (Method method : methods) {
				this.allowedMethods.add(method);
			}
			return this;
		} else {
			return this;
		}
	}
	
	public Headers contentType(ContentType contentType) {
		this.contentType = contentType;
		return this;
	}

	
	public Headers contentLength(long length) {
		this.contentLength = length;
		return this;
	}

	public Headers contentDisposition(String disposition) {
		this.contentDisposition = disposition;
		return this;
	}

	public Headers gzip() {
		this.gzip = true;
		return this;
	}
	
	public Headers accessControl(Method... methods) {
		initAccessControl();
		
		if (!ArrayUtils.isEmpty(methods)) {
			// Unlike options, this adds to methods already collected, so it also extends a set
			// built by an earlier options call.
			if(allowedMethods == null) {
				this.allowedMethods = new LinkedHashSet<Method>();
			}
			for (Method method : methods) {
				this.allowedMethods.add(method);
			}
			return this;
		} else {
			return this;
		}
	}    

	public Headers allowAuthorization() {
		initAccessControl();
		// Adds the header name to the allowed request headers; the set ignores a name that is
		// already present.
		allowedRequestHeaders.add(AUTHORIZATION_HEADER_NAME);
		return this;
	}
	
	public Headers allowRequestHeaders(String...name) {
		initAccessControl();
		for (String headerName : name) {
			this.allowedRequestHeaders.add(headerName);
		}
		return this;
	}
	
	public Headers allowResponseHeaders(String...name) {
		initAccessControl();
		for (String headerName : name) {
			this.allowedResponseHeaders.add(headerName);
		}
		return this;
	}

	public Headers noCache() {
		this.noCache = true;
		return this;
	}
	
	public void apply(HttpServletResponse response) {
		// The Allow header is written only when options was called, and the CORS headers only
		// after some access-control call.
		if (options) {
			response.setHeader(
					"Allow",
					computeAllowedMethods());
		}
		if (accessControl) {
			response.setHeader(
					"Access-Control-Allow-Methods",
					computeAllowedMethods());
			// Allows any origin whenever access control is enabled.
			response.setHeader("Access-Control-Allow-Origin", "*");
			response.setHeader("Access-Control-Allow-Headers", 
					StringUtils.join(this.allowedRequestHeaders, ","));
			response.setHeader("Access-Control-Expose-Headers", 
					StringUtils.join(this.allowedResponseHeaders, ","));
		}
		if (noCache) {
			setNoCache(response);
		}
		// These setters skip a null content type, a non-positive length or a blank disposition, so
		// unset values write nothing.
		setContentType(contentType, response);
		setContentLength(contentLength, response);
		setContentDisposition(contentDisposition, response);
		if (this.gzip) {
			setGZip(response);
		}
	}

	private String computeAllowedMethods() {
		// A null set and an empty set are treated alike and produce the default method list.
		if (allowedMethods == null || allowedMethods.isEmpty()) {
			return StringUtils.join(Requests.DEFAULT_METHODS, ",");
		}
		return StringUtils.join(allowedMethods, ",");
	}

	public static void setContentType(ContentType contentType, HttpServletResponse response) {
		if (contentType != null) {
			// Binary streams get only the media type, while other types use the full value of the
			// ContentType.
			if (contentType.isBinaryStream()) {
			    response.setHeader("Content-Type", contentType.mediaType);
			} else {
			    response.setHeader("Content-Type", contentType.value);
			}
		}
	}

	public static void setContentLength(long contentLength, HttpServletResponse response) {
		// A length of zero or less writes no header.
		if (contentLength > 0) {
			response.setHeader("Content-Length", Long.toString(contentLength));
		}
	}

	public static void setContentDisposition(String disposition, HttpServletResponse response) {
		// A null, empty or whitespace-only disposition is skipped.
		if (!StringUtils.isBlank(disposition)) {
			response.setHeader("Content-Disposition", 
					disposition);
		}
	}

	public static void setContentEncoding(String encoding, HttpServletResponse response) {
		response.setHeader("Content-Encoding", encoding);
	}
	
	public static void setGZip(HttpServletResponse response) {
		setContentEncoding("gzip", response);
	}
	
	public static void setNoCache(HttpServletResponse response) {
		response.setHeader("Cache-Control","no-store,no-cache, must-revalidate"); 
		// A value of -1 milliseconds is a date just before the epoch, so the response counts as
		// already expired.
		response.setDateHeader("Expires", -1);
		response.setHeader("Pragma", "No-cache"); 
	}
}
