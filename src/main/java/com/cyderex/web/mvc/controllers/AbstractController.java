/*
 * Base class for the application's Spring MVC controllers. It reads the runtime manager and
 * application from the servlet context, builds URI readers that check request signatures, renews
 * or clears sessions according to flags set in the navigation context, picks the request locale
 * and turns logic paths into page ids. Its `@ExceptionHandler` methods search an exception's cause
 * chain for permission or expiration failures first, then map the error to a login route, an
 * expiration page, the module's error page or the default error page. For AJAX requests, error and
 * expiration pages are wrapped in the AJAX response view with status 200.
 */
package com.cyderex.web.mvc.controllers;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.log.LogSupport;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.ExpirationException;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.form.FormBeanKey;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.LocalizationService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.security.AccessibleModules;
import com.cyderex.rtx.security.DefaultUriSigner;
import com.cyderex.rtx.security.PermissionException;
import com.cyderex.rtx.security.Signer;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.ErrorMultiPageState;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.Actions;
import com.cyderex.web.mvc.resource.QueryStrings;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.security.RequestSignatureBuilder;
import com.cyderex.web.mvc.session.CookiesHelper;
import com.cyderex.web.mvc.uri.URLFragmentsHelper;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;
import com.cyderex.web.mvc.uri.UriReader;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;

public abstract class AbstractController implements LogSupport {
	/**
	 * Named after the runtime class, so entries show the concrete subclass; the LogSupport methods
	 * below all delegate to it.
	 */
	private final Log log = LogFactory.getLog(getClass());
	
	/**
	 * Injected by Spring; every runtime lookup in this class reads its keys from this context, so
	 * nothing here works before injection.
	 */
	@Autowired
	protected ServletContext servletContext;

	protected RTXManager getRTXManager() {
		return WebConstants.RTX_KEY.get(servletContext);
	}

	protected RTXApplication getRTXApplication() {
		return WebConstants.RTX_APP_KEY.get(servletContext);
	}

	/**
	 * Without secure, the reader gets no signer and no signed parameter set. With secure, the
	 * signer comes from the security config of the current logic path and module context; if there
	 * is none, the signed set stays null.
	 */
	protected UriReader newUriReader(String uri, HttpServletRequest request, boolean secure, WebNavigationContext context)
			throws WebException, RTXException {
		ModelService ms = getRTXManager().getModelService();
		URLCodec urlCodec = WebConstants.URL_CODEC_KEY.get(servletContext);
		if (secure) {
			NavigationStatus status = context.getStatus();
			Signer signer = Requests.getSigner(request, ms.getNavigationSecurityConfig(status.getLogicPath(), status.getModuleContext()));
			Set<String> signedParameters;
			if(signer != null) {
				if (RequestSignatureBuilder.isDebugEnabled()) {
					RequestSignatureBuilder.debug("Check URI Signature: " + uri);
				}
				try {
					// The signed set starts as every query parameter name in the URI, and
					// unsignable names are then taken out. For example, "?a=1&ajaxRefresh=true"
					// leaves {a}, provided "a" is not unsignable.
					signedParameters = new HashSet<>(QueryStrings.extractQueryParameters(uri, urlCodec).keySet());
					Actions.removeUnsignableParameters(signedParameters, getRTXManager());
				} catch (DecoderException e) {
					// A malformed query string stops the read, and the URI is included in the
					// message.
					throw new WebException("Unable to read query string parameters (" + uri + ")", e);
				}
				// ajaxRefresh is never passed to the reader as a signed parameter, whatever the
				// signer config says.
				signedParameters.remove("ajaxRefresh");
			} else {
				signedParameters = null;
			}
			return new UriReader(uri, null, signer, signedParameters, urlCodec);
		} else {
			return new UriReader(uri, null, null, null, urlCodec);
		}
	}
	
	protected String getRequestAttributeOrParameter(HttpServletRequest request, String name) {
		return Requests.getRequestAttributeOrParameter(request, name);
	}

	/** {@inheritDoc} */
	@Override
	public Log getLog() {
		return log;
	}

	/** {@inheritDoc} */
	@Override
	public void logTrace(String message) {
		log.trace(message);
	}

	/** {@inheritDoc} */
	@Override
	public void logDebug(String message) {
		log.debug(message);
	}

	/** {@inheritDoc} */
	@Override
	public void logInfo(String message) {
		log.info(message);
	}

	/** {@inheritDoc} */
	@Override
	public void logError(String message, Throwable throwable) {
		log.error(message, throwable);
	}

	/**
	 * Performs a session renew and / or updates credential cookies if needed
	 * 
	 * @param context the current navigation context
	 * @param request current request
	 * @param response current response
	 * @return always <code>false</code>
	 * @throws WebException or
	 * @throws RTXException if errors occur
	 */
	protected boolean updateSessionContext(WebNavigationContext context, HttpServletRequest request, HttpServletResponse response) throws WebException, RTXException {
		// Renewal runs only when RENEW_SESSION is set in request scope, and the flag is removed
		// first so it acts once. Cookies are updated on every call, whether or not a renewal
		// happened.
		RTXManager rtx = getRTXManager();
		if (context.getBoolean("RENEW_SESSION", Scope.REQUEST)) {
			context.remove("RENEW_SESSION");
			HttpSession currentSession = request.getSession(false);
			// A missing or brand-new session has nothing to carry over, so renewal is skipped.
			if (currentSession != null && !currentSession.isNew()) {
				try {
					// The thread-local flag stays set while attributes are removed and the old
					// session is invalidated; the finally clears it even if copying or
					// invalidation throws.
					ThreadLocalContext.setValue("RENEW_SESSION", Boolean.TRUE);
					Map<String, Object> attributes = new HashMap<>();
					Enumeration<?> e = currentSession.getAttributeNames();
					// Attributes are copied into a plain map before each is removed, so their
					// values outlive the old session and can be set on the new one.
					while (e.hasMoreElements()) {
						String attrName = (String)e.nextElement();
						attributes.put(attrName, currentSession.getAttribute(attrName));
						currentSession.removeAttribute(attrName);
					}
					currentSession.invalidate();
					HttpSession newSession = request.getSession(true);
					// Records the new session id for the rest of this thread's processing.
					ThreadLocalContext.setSessionId(newSession.getId());
					for (Map.Entry<String, Object> entry : attributes.entrySet()) {
						newSession.setAttribute(entry.getKey(), entry.getValue());
					}
				} finally {
					ThreadLocalContext.setValue("RENEW_SESSION", null);					
				}
			}
		}
		// Map.remove returns the old value and consumes the entry, so persistence is forced only
		// when Boolean.TRUE was stored; a missing or any other value gives false.
		boolean forcePersistence = Boolean.TRUE.equals(context.getRequestContext().remove("com.cyderex.rtx.REMEMBER_CREDENTIAL"));
		CookiesHelper.updateCookies(forcePersistence, request, response, rtx);
		CookiesHelper.setApplicationSessionIdCookie(request, response, rtx);
		return false;
	}
	
	/**
	 * Returns true only when INVALIDATE_SESSION was set. CLEAR_SESSION is looked at only when
	 * invalidation was not requested, and both flags are removed at the end in every case.
	 */
	protected boolean cleanupSessionContext(WebNavigationContext context, HttpServletRequest request, HttpServletResponse response)
			throws WebException, RTXException {
		boolean redirect = false;
		if (context.getBoolean("INVALIDATE_SESSION", Scope.REQUEST)) {
			redirect = true;
			RTXManager rtx = getRTXManager();
			String appSessionId = context.getString("com.cyderex.rtx.session.APP_SESSION_ID", Scope.SESSION);
			// A non-blank application session id and a session manager are both needed to
			// invalidate through the manager; otherwise only the HTTP session, if one exists, is
			// invalidated. Cookies are invalidated in either case.
			if (!StringUtils.isBlank(appSessionId) && rtx.getApplication().getSessionManager() != null) {
				rtx.getApplication().getSessionManager().invalidateSession(appSessionId);
			} else {
				HttpSession session = request.getSession(false);
				if (session != null) {
					session.invalidate();
				}
			}
			CookiesHelper.invalidateCookies(request, response, rtx);
		} else if (context.getBoolean("CLEAR_SESSION", Scope.REQUEST)) {
			// Removes only form beans
			ScopedContext session = context.getScopedContext(Scope.SESSION);
			// Form bean keys are gathered first and removed in a second loop, so the key set is
			// not changed while it is being iterated.
			Set<Object> toRemove = new HashSet<>();
			for (Object key : session.keySet()) {
				if (key instanceof FormBeanKey) {
					toRemove.add(key);
				}
			}
			for (Object key : toRemove) {
				session.remove(key);
			}
			AccessibleModules.invalidate(context);
			CookiesHelper.setCookiesTimeout(-1, request, response, getRTXManager());
		}
		context.remove("CLEAR_SESSION");
		context.remove("INVALIDATE_SESSION");
		return redirect;
	}

	/**
	 * Any failure, such as invalidating a session that is already invalid, is logged and not
	 * rethrown.
	 */
	protected void invalidateSession(HttpServletRequest request) {
		try {
			HttpSession session = request.getSession(false);
			if (session != null) {
				session.invalidate();
			}
		} catch (Exception e) {
			logError("Unable to invalidate the user session", e);
		}
	}

	protected void invalidateSession(HttpServletRequest request, WebNavigationStatus status) {
		// Stateful navigation keeps its session; only stateless requests are invalidated here.
		if (!status.isStatefulNavigation()) {
			invalidateSession(request);
		}
	}

	/**
	 * Starts from the service's default locale. Only a localized service looks at
	 * USER_PREFERRED_LOCALES from request scope. The result is stored in the context under
	 * LOCALE_KEY as well as returned.
	 */
	protected Locale computeLocale(NavigationContext context) throws RTXException {
		LocalizationService i18nService = getRTXManager().getLocalizationService();
		Locale locale = i18nService.getDefaultLocale();
		ScopedContext requestContext = context.getScopedContext(Scope.REQUEST);
		if (LocalizationHelper.isServiceLocalized(context.getStatus().getLogicPath(), context, getRTXManager())) {
			@SuppressWarnings("unchecked")
			List<Locale> userPreferredLocales = (List<Locale>) requestContext.get("USER_PREFERRED_LOCALES");
			locale = i18nService.getLocale(userPreferredLocales, context);
		}
		WebConstants.LOCALE_KEY.set(context, locale);
		return locale;
	}

	protected String resolveLogicPath(String logicPath) throws WebException, RTXException {
		// An extension is cut only from the last path segment. "/site/home.do" gives "site/home",
		// while "a.b/c" stays as it is because its period comes before the last slash.
		logicPath = StringUtils.removeStart(logicPath, "/");
		int slash = logicPath.lastIndexOf("/");
		int period = logicPath.lastIndexOf(".");
		if (period >= 0 && period > slash) {
			logicPath = logicPath.substring(0, period);
		}
		ModelService ms = getRTXManager().getModelService();
		// A null or empty service id falls back to the path itself.
		String id = StringUtils.defaultIfEmpty(ms.getServiceId(logicPath), logicPath);
		// Resolution takes one step: a site view becomes its home page and an area its default
		// page, and the resulting id is not resolved again. A missing target raises a
		// WebException.
		if (ms.isSiteView(id)) {
			if (ms.getHomePageBySiteView(id) == null) {
				throw new WebException("Missing home element for site view '" + ms.getSiteViewProperty(id, "name"));
			} else {
				id = ms.getHomePageBySiteView(id);
			}
		} else if (ms.isArea(id)) {
			if (ms.getDefaultPageByArea(id) == null) {
				throw new WebException("Missing default element for are '" + ms.getAreaProperty(id, "name"));
			} else {
				id = ms.getDefaultPageByArea(id);
			}
		}
		return id;
	}
	
	@ExceptionHandler
	public Object handleException(Throwable throwable, HttpServletRequest request, HttpServletResponse response) {
		// A missing PermissionException in the cause chain yields index -1 and is ignored
		try {
			// The whole cause chain is searched, so a PermissionException wrapped at any depth
			// goes to the permission handler, which sets its own 403 status.
			int index = ExceptionUtils.indexOfThrowable(throwable, PermissionException.class);
			PermissionException pe = (PermissionException) ExceptionUtils.getThrowables(throwable)[index];
			if (pe != null) {
				return handlePermissionException(pe, request, response);
			}			
		} catch (Throwable e) { }
		
		// This status is set before the expiration check; the expiration handler overwrites it
		// with 403.
		if(throwable instanceof WebException) {
			response.setStatus(((WebException) throwable).getStatusCode());
		} else {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		try {
			int index = ExceptionUtils.indexOfThrowable(throwable, ExpirationException.class);
			ExpirationException ee = (ExpirationException) ExceptionUtils.getThrowables(throwable)[index];
			if (ee != null) {
				return handleExpirationException(ee, request, response);
			}			
		} catch (Throwable e) { }
		log.error("An error occurred", throwable);
		// The exception is stored on the request so the error view can read it.
		WebConstants.EXCEPTION_KEY.set(request, throwable);
		WebNavigationContext navigationContext = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
		WebNavigationStatus status = navigationContext != null ? navigationContext.getStatus() : null;
		if (status == null) {
			return handleGenericError(throwable);
		} else {
			try {
				RTXManager rtx = getRTXManager();
				String errorPage = rtx.getModelService().getErrorPage(status.getLogicPath(), status.getModuleContext());
				// For AJAX requests the error page becomes the page content inside the AJAX
				// response view, and the status is reset to 200 so the client handles it as a
				// normal AJAX reply.
				if(status.isAjax()) {
					status.setMultiPageState(ErrorMultiPageState.INSTANCE);
					request.setAttribute("com.cyderex.web.mvc.PAGE_CONTENT_JSP_KEY", errorPage);
					response.setStatus(HttpServletResponse.SC_OK);
					return Route.toView("/_response_ajax.jsp").build();
				} else {
					return Route.toView(errorPage).build();
				}
			} catch (Exception e) {
				log.error("Unable to determine the error page for module '" + status.getRequestPath() + "'", e);
				return handleGenericError(throwable);
			}			
		}
	}

	@ExceptionHandler(PermissionException.class)
	public Object handlePermissionException(PermissionException exception, HttpServletRequest request, HttpServletResponse response) {
		log.error("A permission exception occurred", exception);
		// 403 stays the status on every path, including the generic fallback.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		WebNavigationContext navigationContext = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
		WebNavigationStatus status = navigationContext != null ? navigationContext.getStatus() : null;
		if (status == null) {
			return handleGenericError(exception);
		}
		try {
			NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
			WebConstants.EXCEPTION_KEY.set(request, exception);
			// Accessible modules are invalidated before either route is returned, so the login and
			// error paths both see it.
			AccessibleModules.invalidate(context);
			if(isLoginPageSupported(status)) {
				// The login route is used only when isLoginPageSupported allows it; otherwise the
				// module's error page is shown.
				return Route.toController("/prepare.login.do").build();
			} else {
				WebConstants.EXCEPTION_KEY.set(request, exception);
				String errorPage = getRTXManager().getModelService().getErrorPage(status.getLogicPath(), status.getModuleContext());
				return Route.toView(errorPage).build();
			}				
		} catch (Exception e) {
			log.error("Unable to determine the login page for protected module '" + status.getRequestPath() + "'", e);
			return handleGenericError(exception);
			
		}
	}
	
	private boolean isLoginPageSupported(WebNavigationStatus status) {
		// The disableImpliedLogin property turns off the login route even for stateful navigation.
		if (getRTXManager().getConfiguration().getBooleanProperty("disableImpliedLogin")) {
			return false;
		} else {
			return status.isStatefulNavigation();
		}
	}	

	@ExceptionHandler(ExpirationException.class)
	public Object handleExpirationException(ExpirationException exception, HttpServletRequest request, HttpServletResponse response) {
		log.error("An expiration exception occurred", exception);
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		WebNavigationContext navigationContext = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
		WebNavigationStatus status = navigationContext != null ? navigationContext.getStatus() : null;
		if (status == null) {
			return handleGenericError(exception);
		}
		try {
			WebConstants.EXCEPTION_KEY.set(request, exception);
			RTXManager rtx = getRTXManager();
			
			String modelId = null;
			String homeId = null;
			
			// A fallback site view is read as "model.siteView", split into at most two parts.
			// "shop.main" gives model "shop" and the home page of site view "main" in that model.
			// A value with no period leaves a single part, so parts[1] throws and the catch below
			// returns the default error page.
			String fallbackSiteView = exception.getFallbackSiteView();
			if(fallbackSiteView != null) {
				String[] parts = StringUtils.splitPreserveAllTokens(fallbackSiteView, ".", 2);
				modelId = parts[0];
				homeId = rtx.getApplication().getRuntimeManager(modelId).getModelService().getHomePageBySiteView(parts[1]);
			}
			
			// With no fallback, the current model is used and homeId is cleared.
			if(modelId == null) {
				modelId = rtx.getModelService().getModelId();
				homeId = null;
			}
			
			// Without a resolved home page, the target model's own home page is used.
			if(homeId == null) {
				homeId = rtx.getApplication().getRuntimeManager(modelId).getModelService().getHomePage();
			}

			// Passing status.isAjax() as hostAbsolute makes AJAX responses carry host-absolute
			// URLs.
			UriBuilder fallbackUrlBuilder = createFallbackUrlBuilder(modelId, homeId, status.isAjax(), request);
			String fallbackUrl = fallbackUrlBuilder.build();
			// The same builder is rebuilt with path "/" to get the context URL. That URL is then
			// given a trailing slash and stripped from the full URL to leave the home path;
			// "/app/home.do" with context "/app" gives "app/" handling as "/app/" and home path
			// "home.do".
			fallbackUrlBuilder.setPath("/");
			String fallbackContextUrl = fallbackUrlBuilder.build();
			if(fallbackContextUrl.length() > 0 && !fallbackContextUrl.endsWith("/")) {
				fallbackContextUrl = fallbackContextUrl + '/';
			}
			String fallbackHomePath = StringUtils.removeStart(fallbackUrl, fallbackContextUrl);
			request.setAttribute("fallbackContextUrl", fallbackContextUrl);
			request.setAttribute("fallbackHomePath", fallbackHomePath);
			
			String expirePage = rtx.getModelService().getExpirePage(status.getLogicPath(), status.getModuleContext());
			// Handled the same way as AJAX errors: the expire page is wrapped in the AJAX response
			// view with status 200.
			if(status.isAjax()) {
				status.setMultiPageState(ErrorMultiPageState.INSTANCE);
				request.setAttribute("com.cyderex.web.mvc.PAGE_CONTENT_JSP_KEY", expirePage);
				response.setStatus(HttpServletResponse.SC_OK);
				return Route.toView("/_response_ajax.jsp").build();
			} else {
				return Route.toView(expirePage).build();
			}
		} catch (Exception e) {
			log.error("Error handling expired session for request to '" + status.getRequestPath() + "'", e);
			return handleGenericError(exception);
		}
	}
	
	private UriBuilder createFallbackUrlBuilder(String modelId, String homeId, boolean hostAbsolute, HttpServletRequest request)
			throws WebException, RTXException, EncoderException {
		// Everything is built from the target model's runtime manager, not the current one.
		RTXManager rtx = getRTXManager().getApplication().getRuntimeManager(modelId);
		ModelService modelService = rtx.getModelService();
		// The local variable hides the field. getSession() with no argument creates a session if
		// the request has none.
		ServletContext servletContext = request.getSession().getServletContext();
		WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();
		NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
		UriBuilder url = UriBuilderFactory.newUriBuilder(request, rtx);
		Signer signer = Requests.getSigner(request, modelService.getNavigationSecurityConfig());
		// When the target model's config yields a signer, the home page's parameter names become
		// the signed set.
		if (signer != null) {
			url.setSigner(new DefaultUriSigner(signer, false));
			url.setSignedParameters(Actions.getParameterNames(homeId, status.getModuleContext(), rtx));
		}
		// A sub-model gets the context path "/<application>/<model>/" and always a host-absolute
		// URL, whatever the caller passed.
		if (modelService.isSubModel()) {
			RTXApplication application = rtx.getApplication();
			url.setContextPath("/" + application.getName() + "/" + application.getModelName(modelService.getModelId()) + "/");
			hostAbsolute = true;
		}
		// With auto redirect and URL fragments, the path is computed from session state. Otherwise
		// it is "/" plus the page's URL name, or homeId if that is empty, plus the server model's
		// extension; for example "page1" with ".do" gives "/page1.do".
		if (status.isAutoRedirectRequired() && rtx.getModelService().useURLFragments()) {
			url.setAbsolute(true);
			url.setPath(URLFragmentsHelper.computePath(
					homeId,
					servletContext,
					context.getScopedContext(Scope.SESSION),
					Collections.emptyMap()));
		} else {
			if (Requests.isBoxedRequest(WebConstants.NAVIGATION_CONTEXT_KEY.get(request), request, rtx)) {
				url.setAbsolute(true);
			}
			url.setPath("/" + StringUtils.defaultIfEmpty(modelService.getURLName(homeId), homeId) + modelService.getApplicationServerModel().getUrlExt());
		}
		url.setHostAbsolute(hostAbsolute);
		return url;
	}
	
	/**
	 * Falls back to the model's default error page. If even that lookup fails, the lookup error is
	 * logged and the original throwable is rethrown wrapped in a RuntimeException.
	 */
	private Object handleGenericError(Throwable throwable) {
		try {
			RTXManager rtx = getRTXManager();
			//Performs a forward for goto error page
			String defaultErrorPage = rtx.getModelService().getDefaultErrorPage();
			return Route.toView(defaultErrorPage).build();
		} catch(Exception e2) {
			log.error("Unable to determine the default error page", e2);
			throw new RuntimeException(throwable);
		}
	}	
}
