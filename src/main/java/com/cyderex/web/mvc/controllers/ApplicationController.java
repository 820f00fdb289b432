/*
 * Serves as the Spring entry point for every path and the common HTTP methods. It turns a servlet
 * request into a navigation status, a route and a navigation context, then returns what the route
 * builds. processRequest derives the logic path, form-post flag, link id and module contexts,
 * picks a route with computeRoute, and stores a new context on the request. initNavigation then
 * fills that context from init data, request parameters, a session-stored query string, cookies,
 * servlet objects and locale data. newRequestReader decides whether request parameters must pass a
 * signature check.
 */
package com.cyderex.web.mvc.controllers;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.ContextFactory;
import com.cyderex.rtx.events.EventHandler;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.SessionParameter;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.security.Signer;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.NavigationContextInit;
import com.cyderex.web.mvc.context.SessionContextProvider;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.Actions;
import com.cyderex.web.mvc.resource.HttpRequestReader;
import com.cyderex.web.mvc.resource.QueryStrings;
import com.cyderex.web.mvc.resource.RequestReader;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.security.RequestSignatureBuilder;
import com.cyderex.web.mvc.session.CookiesHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("**/*")
public class ApplicationController extends AbstractController {
	@RequestMapping(method = {
			RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE, RequestMethod.HEAD, RequestMethod.OPTIONS
	})
	public Object processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Retrieving cached context
		WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
		// A navigation context already stored on the request ends handling with a WebException
		// that names its status.
		if (context != null)
			throw new WebException("Unexpected navigation route (" + context.getStatus() + ")");

		// 1. Compute navigation status properties
		// (formPost, logicPath, moduleContext, linkId).
		RTXManager rtx = getRTXManager();
		WebNavigationStatus status = new WebNavigationStatus();
		String modulePath = null;

		// For an included request, the include's servlet path replaces the outer request's path.
		String requestPath = StringUtils.defaultIfEmpty((String) request.getAttribute("javax.servlet.include.servlet_path"), request.getServletPath());
		status.setRequestPath(requestPath);
		status.setModelId(rtx.getModelService().getModelId());

		String logicPath = resolveLogicPath(requestPath);
		// Example: 'form_p1_mod' sets formPost, leaves 'p1' as the logic path and 'mod' as the
		// module path, while 'form_p1' has no module path. The check indexOf > 0 means an
		// underscore at position 0 does not split the path.
		if (logicPath.startsWith("form_")) {
			status.setFormPost(true);
			logicPath = StringUtils.removeStart(logicPath, "form_");
			if (logicPath.indexOf("_") > 0) {
				modulePath = StringUtils.substringAfter(logicPath, "_");
				logicPath = StringUtils.substringBefore(logicPath, "_");
			}
		}
		status.setLogicPath(logicPath);
		status.setLinkId(Requests.getNavigatedLinkId(request));

		status.setStatefulNavigation(true);

		status.setStartPageId(getRequestAttributeOrParameter(request, "sp"));

		// The navigated link is registered in the operation chain, followed by its following link
		// when its service defines one.
		status.registerOperationChainLink(status.getLinkId());
		if (rtx.serviceExists(status.getLinkId())) {
			String followingLink = rtx.getLinkService(status.getLinkId()).getFollowingLink();
			if (followingLink != null)
				status.registerOperationChainLink(followingLink);
		}

		// A module path from a form post takes precedence over the mc attribute or parameter.
		Object tempModuleContext = modulePath != null ? modulePath : getRequestAttributeOrParameter(request, "mc");
		ModuleContext moduleContext = ModuleContext.safeCast(tempModuleContext, rtx);
		status.setModuleContext(moduleContext);

		Object tempStartModuleContext = getRequestAttributeOrParameter(request, "smc");

		ModuleContext startModuleContext;
		// When smc is blank, the start module context falls back to the same source as the module
		// context.
		if (!StringUtils.isBlank(BeanHelper.asString(tempStartModuleContext)))
			startModuleContext = ModuleContext.safeCast(tempStartModuleContext, rtx);
		else
			startModuleContext = ModuleContext.safeCast(tempModuleContext, rtx);

		status.setStartModuleContext(startModuleContext);

		// navigating across module contexts: the current module context becomes
		// the start one and navigation continues in an empty module context
		Service targetService = rtx.serviceExists(status.getLogicPath()) ? rtx.getService(status.getLogicPath()) : null;
		if (moduleContext != null && targetService != null && moduleContext.contextChanged(targetService)) {
			status.setStartModuleContext(moduleContext);
			status.setModuleContext(ModuleContext.provideEmpty());
		}
		// 2. Routing request: compute route in order to process this request.
		// Available routes: page, form page, operation, or one computed by the router
		Route route = computeRoute(targetService, status, request);

		// 3. Creating navigation context holder object
		context = new WebNavigationContext(status, rtx);
		// Request and session contexts are registered before the context is stored on the request,
		// and before initNavigation looks them up by scope.
		context.registerScopedContext(ContextFactory.createNewRequestContext());
		context.registerScopedContext(SessionContextProvider.getSessionContext(request, status, rtx));
		WebConstants.NAVIGATION_CONTEXT_KEY.set(request, context);

		// 4. Initializing navigation context: register application scope,
		// get values from request, session and cookies, localize.
		initNavigation(context, targetService, request, response);
		ThreadLocalContext.setNavigationStatus(status);

		// 5. Build the final path
		return route.build();
	}

	/**
	 * A page service routes to a form page on a form post and to a page otherwise. An operation
	 * service routes to an operation. Anything else, including a null target, is left to Router.
	 */
	private Route computeRoute(Service targetService, WebNavigationStatus status, HttpServletRequest request) throws Exception {
		if (targetService instanceof PageService) {
			// Handle page
			if (status.isFormPost())
				return Route.toFormPage(targetService.getId());
			else
				return Route.toPage(targetService.getId());
		} else if (targetService instanceof OperationService) {
			return Route.toOperation(targetService.getId());
		} else {
			return Router.processRequest(status, request, getRTXManager());
		}
	}

	/**
	 * Fills the new context in a fixed order: init data, request parameters, the session-stored
	 * query string for the link, cookies, the page reference, servlet objects, locales, and
	 * finally the last URL.
	 */
	private WebNavigationContext initNavigation(WebNavigationContext context, Service targetService, HttpServletRequest request, HttpServletResponse response) throws Exception {
		RTXManager rtx = getRTXManager();
		WebNavigationStatus status = context.getStatus();

		// Application scoped context
		context.registerScopedContext(getRTXManager().getApplicationContext());

		// Retrieving session & request scoped contexts

		ScopedContext requestContext = context.getScopedContext(Scope.REQUEST);
		ScopedContext sessionContext = context.getScopedContext(Scope.SESSION);

		ModelService ms = rtx.getModelService();

		RequestReader requestReader = newRequestReader(request, status, targetService);

		// 1. Extracting context values:
		// - from NavigationContextInit
		// - from request.
		NavigationContextInit navContextInit = WebConstants.NAVIGATION_CONTEXT_INIT.get(request);
		if (navContextInit != null) {
			// The init attribute is removed before propagation, so it is used only once.
			request.removeAttribute(WebConstants.NAVIGATION_CONTEXT_INIT.getName());

			navContextInit.propagate(context);
		}

		status.setAjax(toFlag(getRequestAttributeOrParameter(request, "ajax")));
		status.setAjaxRefresh(toFlag(getRequestAttributeOrParameter(request, "ajaxRefresh")));

		// Only these names are read from the request into request scope. They are the model-level
		// preserved parameters plus the container parameters of the target's decorator and, for
		// pages, of the master page's decorator.
		Set<String> paramNames = new HashSet<String>();
		paramNames.addAll(ms.getLinkPreservedParameters());
		if (targetService instanceof PageService) {
			PageService pageService = (PageService) targetService;
			DecoratorService decoratorService = pageService.getAdapter(DecoratorService.class);
			paramNames.addAll(decoratorService.getContainerParameterNames(context));
			PageService mpService = pageService.getMasterPageService(status.getModuleContext());
			if (mpService != null)
				paramNames.addAll(mpService.getAdapter(DecoratorService.class).getContainerParameterNames(context));
		} else if (targetService instanceof OperationService || targetService instanceof EventHandler) {
			DecoratorService decoratorService = targetService.getAdapter(DecoratorService.class);
			paramNames.addAll(decoratorService.getContainerParameterNames(context));
		}

		requestContext.setAll(requestReader.extractParameters(paramNames));

		List<String> sessionParamIds = new ArrayList<String>();
		for (Iterator<?> i=ms.getSessionParameters().iterator(); i.hasNext();)
			sessionParamIds.add(((SessionParameter)i.next()).id);
		// Declared session parameters found in the request are written to session scope rather
		// than request scope.
		sessionContext.setAll(requestReader.extractParameters(sessionParamIds));

		// 2. Extracting context values from session

		String queryString = context.getString(status.getLinkId(), Scope.SESSION);
		if (!StringUtils.isBlank(queryString)) {
			URLCodec urlCodec = WebConstants.URL_CODEC_KEY.get(servletContext);
			requestContext.setAll(QueryStrings.extractQueryParameters(queryString, urlCodec));
		}

		// 3. Extracting context values from cookies

		CookiesHelper.readCookies(request, rtx);

		// 4. Restoring page reference

		ScopedId actualPageTargetRef = null;
		// Without a start page id, the actual page target reference is set to null.
		if (status.getStartPageId() != null)
			actualPageTargetRef = ScopedId.of(status.getStartPageId(), status.getStartModuleContext());

		status.setActualPageTargetRef(actualPageTargetRef);

		// 5. Restoring request, response & remote address

		requestContext.set("com.cyderex.rtx.REMOTE_ADDRESS", Requests.getRemoteAddress(request));
		// restoreUrlContext reads the servlet request back from request scope under this key.
		requestContext.set("HTTP_SERVLET_REQUEST", request);
		requestContext.set("HTTP_SERVLET_RESPONSE", response);

		// 6. Setting internationalization

		List<Locale> userPreferredLocales = EnumerationUtils.toList(request.getLocales());
		requestContext.set("USER_PREFERRED_LOCALES", userPreferredLocales);
		computeLocale(context);

		// 7. Computing last request URL
		String lastUrl = request.getRequestURL().toString();
		queryString = request.getQueryString();
		if (!StringUtils.isBlank(queryString))
			lastUrl = lastUrl + '?' + queryString;

		status.setLastUrl(lastUrl);

		return context;
	}

	/**
	 * Only a non-blank value that Boolean.valueOf reads as true, meaning 'true' in any letter
	 * case, gives true. Null, blank or 'yes' give false.
	 */
	private static boolean toFlag(String value) {
		return !StringUtils.isBlank(value) && Boolean.valueOf(value);
	}

	/**
	 * Form posts and included requests get no signer, so their parameters are read without a
	 * signature check. Otherwise the signer comes from the navigation security config for the
	 * target's id (null when there is no target) and the module context.
	 */
	private RequestReader newRequestReader(HttpServletRequest request, WebNavigationStatus status, Service targetService) throws Exception {
		RTXManager rtx = getRTXManager();
		ModelService ms = rtx.getModelService();
		URLCodec urlCodec = WebConstants.URL_CODEC_KEY.get(servletContext);

		Signer signer;
		if (!status.isFormPost() && !Boolean.TRUE.equals(WebConstants.INCLUDED_REQUEST.get(request)))
			signer = Requests.getSigner(request, ms.getNavigationSecurityConfig(targetService != null ? targetService.getId() : null, status.getModuleContext()));
		else
			signer = null;

		Set<String> signedParameters;
		if (signer != null) {
			if (RequestSignatureBuilder.isDebugEnabled())
				RequestSignatureBuilder.debug("Check request signature for link: " + status.getLinkId());

			// The signed set holds every parameter name in the request, minus unsignable names and
			// ajaxRefresh. When there is no signer the set is null.
			signedParameters = new HashSet<String>(EnumerationUtils.toList(request.getParameterNames()));
			Actions.removeUnsignableParameters(signedParameters, rtx);
			signedParameters.remove("ajaxRefresh");
		} else
			signedParameters = null;

		return new HttpRequestReader(request, signer, signedParameters, urlCodec);
	}

}
