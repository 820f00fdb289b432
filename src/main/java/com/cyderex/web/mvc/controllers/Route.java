/*
 * Describes where a controller sends the request next: a forward to a controller or view path with
 * model bindings, or a redirect. Factory methods build the path from an id plus a suffix naming
 * the kind of target, and build() turns the route into a view object.
 */
package com.cyderex.web.mvc.controllers;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public final class Route {

	public static final String PAGE_PATH_SUFFIX = ".page.do";

	public static final String FORM_PAGE_PATH_SUFFIX = ".form.do";

	public static final String OPERATION_CHAIN_PATH_SUFFIX = ".opchain.do";

	public static final String EVENT_PATH_SUFFIX = ".event.do";

	public static final String DEFAULT_PATH_SUFFIX = ".default.do";

	private final String path;

	/**
	 * The path without suffix decoration: the bare id for pages, form pages and operations, the
	 * slash-prefixed path for views and controllers.
	 */
	private final String logicPath;

	private final Map<String, Object> binding;

	private boolean redirect;

	private Route(String path, boolean redirect, String logicPath) {
		if (path == null) {
			throw new NullPointerException("Route path is null");
		}
		this.path = path;
		this.binding = new HashMap<String, Object>();
		this.redirect = redirect;
		this.logicPath = logicPath;
	}
		
	public static Route toController(String id, String suffix) {
		// An empty or null suffix falls back to ".default.do", so id "orders" gives
		// "/orders.default.do".
		return toController("/" + id + StringUtils.defaultIfEmpty(suffix, DEFAULT_PATH_SUFFIX));
	}
	
	public static Route toController(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return new Route(path, false, path);
	}
	
	public static Route toPage(String id) {
		return new Route("/" + id + PAGE_PATH_SUFFIX, false, id);
	}
	
	public static Route toFormPage(String id) {
		return new Route("/" + id + FORM_PAGE_PATH_SUFFIX, false, id);
	}

	public static Route toOperation(String id) {
		return new Route("/" + id + OPERATION_CHAIN_PATH_SUFFIX, false, id);
	}

	public static Route toView(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		String logicPath = path;
		// The logic path keeps the name without ".jsp": "WRResources/x" gives path
		// "/WRResources/x.jsp" and logic path "/WRResources/x".
		if (!path.endsWith(".jsp")) {
			path += ".jsp";
		}
		return new Route(path, false, logicPath);
	}

	public static Route redirectTo(String path) {
		// Redirect paths are used as given, with no leading slash added.
		return new Route(path, true, path);
	}

	public static Route clientRedirectTo(String path, HttpServletRequest request) {
		// The target is handed to the "_response_ajax" view as a request attribute rather than
		// sent as an HTTP redirect.
		request.setAttribute("com.cyderex.web.mvc.PAGE_CONTENT_URL_KEY", path);
		return toView("/_response_ajax");
	}

	public Route set(String key, Object value) {
		binding.put(key, value);
		return this;
	}

	/**
	 * A route built for forwarding can be switched to a redirect before build(); the switch cannot
	 * be undone.
	 */
	public void redirect() {
		redirect = true;
	}

	public String getLogicPath() {
		return logicPath;
	}
	
	/**
	 * Bindings reach only the forwarded ModelAndView; a redirect carries just the path.
	 */
	public Object build() {
		if (redirect) {
			return new RedirectView(path);
		}
		return new ModelAndView(path).addAllObjects(binding);
	}

}
