/*
 * Sends incoming HTTP requests to logical pages. It first asks URLFragmentsHelper to parse the
 * request as a web-service call, then as a web request. OPTIONS requests are answered at once, by
 * a controller picked from the servlet path or by generic access-control headers. Other requests
 * that yield a logic path are forwarded to that path plus the application's URL extension, with
 * the parsed NavigationContextInit stored on the request. All remaining requests continue down the
 * chain.
 */
package com.cyderex.web.mvc.filters;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.model.ApplicationServerModel;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.NavigationContextInit;
import com.cyderex.web.mvc.controllers.data.AuthenticationController;
import com.cyderex.web.mvc.controllers.data.BlobController;
import com.cyderex.web.mvc.controllers.data.DataServicesController;
import com.cyderex.web.mvc.controllers.data.UsersServicesController;
import com.cyderex.web.mvc.resource.Headers;
import com.cyderex.web.mvc.uri.URLFragmentsHelper;
import com.cyderex.ws.rest.Method;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class URLFragmentsFilter implements Filter {

	private static final Log LOG = LogFactory.getLog(URLFragmentsFilter.class);
	/**
	 * Set in init and needed by the helper calls and the RTX lookup; destroy clears it.
	 */
	private ServletContext servletContext;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.servletContext = filterConfig.getServletContext();
	}

	@Override
	public void destroy() {
		servletContext = null;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			if (request instanceof HttpServletRequest) {
				HttpServletRequest httpRequest = (HttpServletRequest) request;
				// Assumes that the response is an HTTP response whenever the request is an HTTP
				// request.
				HttpServletResponse httpResponse = (HttpServletResponse) response;
				NavigationContextInit navContextInit = URLFragmentsHelper.parseWebServiceRequest(httpRequest, servletContext);
				if (navContextInit == null) {
					navContextInit = URLFragmentsHelper.parseWebRequest(httpRequest, servletContext);					
				}
				// For example, servlet path "/data/orders" becomes "data/orders".
				String requestPath = StringUtils.removeStart(httpRequest.getServletPath(), "/");
				if (Method.OPTIONS.name().equals(httpRequest.getMethod())) {
					// "users/login" is tested before the wider "users" prefix so that login goes
					// to AuthenticationController. All the tests are plain string prefixes, so a
					// path such as "datasets" also matches "data".
					if (requestPath.equals("users/login")) {
						AuthenticationController.handleOptionsRequest(httpRequest, httpResponse);
						return;
					}
					if (requestPath.startsWith("data")) {
						DataServicesController.handleOptionsRequest(httpRequest, httpResponse);
						return;
					}
					if (requestPath.startsWith("files/download") ||
							requestPath.startsWith("files/upload")) {
						BlobController.handleOptionsRequest(httpRequest, httpResponse);
						return;
					}
					if (requestPath.startsWith("users")) {
						UsersServicesController.handleOptionsRequest(httpRequest, httpResponse);
						return;
					}
					Headers headers = Headers.newBuilder().accessControl();
					// The headers are applied only when the helper recognises the request as a web
					// service; otherwise only status 404 is set.
					if (URLFragmentsHelper.computeWebServiceInformation(httpRequest, headers, servletContext)) {
						headers.apply(httpResponse);
					} else {
						httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
					}
					// No OPTIONS request ever reaches the rest of the chain.
					return;
				}
				// The service paths that parsing did not resolve still get a bare context. For
				// example, "data/orders" gets logic path "/data/orders".
				if (navContextInit == null) {
					if (requestPath.equals("users/login") ||
					requestPath.startsWith("data") ||
					requestPath.startsWith("files/download") ||
					requestPath.startsWith("files/upload") ||
					requestPath.startsWith("users")) {
						navContextInit = new NavigationContextInit();
						navContextInit.setLogicPath('/' + requestPath);
					}
				}
				// A context whose logic path is null falls through to the chain, just as a missing
				// context does.
				if (navContextInit != null && navContextInit.getLogicPath() != null) {
					// Stored on the request before the forward so the target can read the parsed
					// navigation state.
					WebConstants.NAVIGATION_CONTEXT_INIT.set(httpRequest, navContextInit);
					ModelService ms = WebConstants.RTX_KEY.get(servletContext).getModelService();
					ApplicationServerModel appServerModel = ms.getApplicationServerModel();
					// For example, logic path "home" with extension ".page" gives "/home.page"
					// after the slash is added.
					String path = navContextInit.getLogicPath() + appServerModel.getUrlExt();
					if (!path.startsWith("/")) {
						path = '/' + path;
					}
					request.getRequestDispatcher(path).forward(request, response);
				} else {
					chain.doFilter(httpRequest, response);
				}
			} else {
				chain.doFilter(request, response);
			}
		} catch (Exception e) {
			// Every failure is logged here, including IOException and ServletException from the
			// chain or the forward, and is rethrown wrapped in a new ServletException.
			LOG.error("Unable to filter request", e);
			throw new ServletException(e);
		}
	}
}
