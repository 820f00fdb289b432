package com.cyderex.web.mvc.filters;

import com.cyderex.web.mvc.resource.Requests;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.UriUtils;

/**
 * Filter which handles requests for static resources and adds two optimizations:
 * 
 * 1) requests with the particular path specified in FINGERPRINT_PATH_PREFIX are handled by
 * forwarding to the selected resource and adding cache headers;
 * 2) requests with the particular query parameter specified in FINGERPRINT_PARAMETER are
 * processed with ordinary mapping and added cache headers.
 */
public class StaticResourceFilter extends AbstractWRFilter {

	/**
	 * The path prefix for handling static resources.
	 */
	public static final String FINGERPRINT_PATH_PREFIX = "/wr-static";
	
	/**
	 * The query parameter for applying cache headers to requests.
	 */
	public static final String FINGERPRINT_PARAMETER = "s";

	/**
	 * Splits "fingerprint/rest". Group 1 is a non-empty segment without slashes; group 2 is the
	 * non-empty resource path.
	 */
	private static final Pattern RESOURCE_URI_PATTERN = Pattern.compile("^([^/]+)/(.+)$");
	/**
	 * One year in milliseconds: 1000*60*60*24*365 = 31,536,000,000. The long literals keep the
	 * product from overflowing int.
	 */
	private static final long CACHE_AGE = 1000L * 60L * 60L * 24L * 365L;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
		super.init(filterConfig);

		if (!"*".equals(getFilterMapping())) {
			String message = "Invalid CydeRex filter url-pattern '" + getFilterMapping() + "' for filter '" + getFilterName() + "', the pattern must be exactly '/*'.";
			log.error(message);
			throw new ServletException(message);
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			chain.doFilter(request, response);
			return;
		}
		
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		String requestURI = httpRequest.getRequestURI();
		
		// Check if the request is a mapped request
		String prefix;
		try {
			// Note: adding a trailing slash is required to handle requests with remaining path info
			prefix = Requests.getContextPath(getServletContext(), httpRequest) + FINGERPRINT_PATH_PREFIX + "/";
		} catch (Exception e) {
			throw new ServletException(e);
		}
		// Example: with context "/app", the URI "/app/wr-static/abc123/css/site.css" yields
		// "abc123/css/site.css" and is forwarded to "/css/site.css".
		if (requestURI.startsWith(prefix)) {
			optimizeForCaching(httpResponse);
			forwardToResource(StringUtils.removeStart(requestURI, prefix), httpRequest, httpResponse);
			return;
		}

		// Check if the request is a normal request with query parameter
		if ("GET".equals(httpRequest.getMethod()) && httpRequest.getParameter(FINGERPRINT_PARAMETER) != null) {
			optimizeForCaching(httpResponse);
			chain.doFilter(request, response);
			return;
		}
		
		chain.doFilter(request, response);
	}
	
	private void forwardToResource(String resourceURI, HttpServletRequest request, HttpServletResponse response) throws ServletException {
		
		Matcher matcher = RESOURCE_URI_PATTERN.matcher(resourceURI);
		if (!matcher.matches()) {
			throw new ServletException("Resource URI must be non-blank and be preceded by a fingerprint string");
		}
		
		String actualURI = matcher.group(2);
		try {
			// The forward bypasses the container's protection: keep the path, as the dispatcher decodes it, out of WEB-INF and META-INF
			String path = FilenameUtils.normalize("/" + UriUtils.decode(actualURI.replaceAll(";[^/]*", ""), "UTF-8"), true);
			// normalize returns null when ".." climbs above the root. The test is
			// case-insensitive, with an English locale, so "web-inf" is refused too. (?s) lets the
			// dot also match decoded line breaks.
			if (path == null || StringUtils.stripStart(path, "/").toUpperCase(Locale.ENGLISH).matches("(?s)(WEB|META)-INF(/.*)?")) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			getServletContext().getRequestDispatcher("/" + actualURI).forward(request, response);
		} catch (IOException e) {
			throw new ServletException("I/O error in forwaring to resource", e);
		}
	}
	
	private void optimizeForCaching(HttpServletResponse response) {
		// Expires is an absolute time: the current time plus CACHE_AGE.
		response.setDateHeader("Expires", new Date().getTime() + CACHE_AGE);
	}
}
