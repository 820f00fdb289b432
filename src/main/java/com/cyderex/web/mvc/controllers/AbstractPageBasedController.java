/*
 * Finds or creates the form bean for a page, cleans session-held beans after navigation, builds
 * the URL that reproduces the current page state, sets the response locale, and rebuilds request
 * values from a stored URL. locatePageFormBean registers the form's scoped context on the
 * navigation context, so it must run before anything reads form-scope values.
 * computeRedirectParameterNames supplies the parameter names that computeLastURL copies from
 * request scope into a URL. restoreHiddenContext and restoreLastContext work the other way: they
 * read such a URL back into request scope through restoreUrlContext.
 */
package com.cyderex.web.mvc.controllers;

import com.cyderex.log.LogUtils;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.form.FormBeanKey;
import com.cyderex.rtx.links.LinkInfo;
import com.cyderex.rtx.links.LinkInfoProvider;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.security.DefaultUriSigner;
import com.cyderex.rtx.security.Signer;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.form.FormBeanFactory;
import com.cyderex.web.mvc.form.FormHelper;
import com.cyderex.web.mvc.resource.Actions;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.uri.URLFragmentsHelper;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;
import com.cyderex.web.mvc.uri.UriReader;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

 /**
  * Package-private, so only classes in this package can extend it. servletContext, getRTXManager,
  * computeLocale and the logging helpers used here are inherited from AbstractController.
  */
 class AbstractPageBasedController extends AbstractController {
	/**
	 * Returns the form bean stored in the session under the key the factory derives from this
	 * navigation. A new bean is created when the stored instance is missing or the factory rejects
	 * it.
	 */
	protected FormBean locatePageFormBean(WebNavigationContext context) throws Exception {
		FormBeanFactory formBeanFactory = WebConstants.FORMBEAN_FACTORY.get(servletContext);
		FormBeanKey formBeanKey = formBeanFactory.getFormBeanKey(context);
		SessionContext sessionContext = context.getSessionContext();
		FormBean formBean = formBeanKey.get(sessionContext);
		if (!formBeanFactory.isValidFormBeanInstance(formBean)) {		
			// This is a double-checked lookup. The first read skips the lock when a valid bean
			// already exists. The second read, inside the session lock, stops two concurrent
			// requests of one session from each creating and storing a different bean.
			synchronized (sessionContext) {
				formBean = formBeanKey.get(sessionContext);
				if (!formBeanFactory.isValidFormBeanInstance(formBean)) {
					formBean = formBeanFactory.createFormBean(context, getRTXManager());
					formBeanKey.set(sessionContext, formBean);
				}
			}
		}
		// The form context is registered whether the bean was found or newly created, so its
		// properties are reachable through the navigation context either way.
		context.registerScopedContext(formBean.getFormContext());
		return formBean;
		
	}
	
	/**
	 * After the inherited update, this walks session scope while holding the session lock. Each
	 * SessionBean not valid for the current logic path is removed. When computed is true, valid
	 * request-duration beans are moved into request scope. Entries that are not SessionBeans are
	 * left alone.
	 */
	protected void updateSessionContext(WebNavigationContext context, boolean computed, HttpServletRequest request, HttpServletResponse response) throws WebException, RTXException {
		super.updateSessionContext(context, request, response);
		synchronized (context.getLock(Scope.SESSION)) {
			String pageId = context.getStatus().getLogicPath();
			
			// Cleaning session scoped session beans
			Iterator<Map.Entry<Object,Object>> i = context.getScopedContext(Scope.SESSION).toMap().entrySet().iterator();		
			while (i.hasNext()) {
				Map.Entry<Object,Object> entry = i.next();
				Object value = entry.getValue();
				if (!(value instanceof SessionBean))
					continue;
				SessionBean bean = (SessionBean)value;
				// Invalid beans are removed whatever computed is. A valid request-duration bean
				// stays in session while computed is false.
				if (!bean.isValid(pageId))
					i.remove();
				else if (computed && bean.isRequestDuration()) {
					// The value is copied into request scope under the same key before it is
					// removed, so the rest of this request still sees it.
					context.set(entry.getKey(), value, Scope.REQUEST);
					i.remove();
				}
			}
		}
	}
			 
	/**
	 * Computes which parameters have to be preserved by page refresh.
	 */
	protected Set<String> computeRedirectParameterNames(String linkId, PageService pageService, RTXManager rtx) throws RTXException {
		Set<String> params = new HashSet<String>();
		// Without a page service the result is empty; 'nav' and 'so' are not added either.
		if (pageService == null)
			return params;
		
		DecoratorService decoratorService = pageService.getAdapter(DecoratorService.class);
		// Each preserved-by-forms group is cast to a Set of names and merged in. A group that is
		// not a Set throws ClassCastException.
		for (Iterator<?> iter = decoratorService.getPreservedByFormsParameterGroups().iterator(); iter.hasNext();)
			params.addAll((Set<String>)Set.class.cast(iter.next()));
		
		for (String componentId : pageService.getComponentIds())
			params.addAll(decoratorService.getContainerParameterNames(componentId));
		
		// When the page service provides its own link info, both its propagated and its preserved
		// target names are kept. For the navigated link only the propagated ones are added.
		if (pageService instanceof LinkInfoProvider) {
			LinkInfo linkInfo = ((LinkInfoProvider)pageService).getLinkInfo();
			params.addAll(linkInfo.getPropagatedTargetParameterNames());
			params.addAll(linkInfo.getPreservedTargetParameterNames(false));
		}
		// The link id contributes names only when a service with that id exists, so a null or
		// unknown link id adds nothing.
		if (linkId != null && rtx.serviceExists(linkId)) {
			LinkInfo linkInfo = rtx.getLinkService(linkId).getLinkInfo();
			params.addAll(linkInfo.getPropagatedTargetParameterNames());
		}
		// Example: component c1 with container parameters {a, b} and alternative ids {alt} gives
		// {a, b, alt, nav, so}, plus any decorator group and link names.
		params.addAll(pageService.getAlternativeIds());
		params.add("nav");
		params.add("so");
		
		return params;
	}
	
	/**
	 * Builds the URL of the current view from request-scope values. It adds every name in
	 * paramNames that has a value, link and nav only when the page needs them, model-level
	 * preserved parameters, the module context and an optional callback. Any failure is wrapped in
	 * a WebException.
	 */
	protected String computeLastURL(Collection<String> paramNames, boolean hostAbsolute, HttpServletRequest request, WebNavigationContext context) throws WebException {
		try {
			ScopedContext requestContext = context.getScopedContext(Scope.REQUEST);
			WebNavigationStatus status = context.getStatus();
			RTXManager rtx = getRTXManager();
			
			Map<String, Object> params = new HashMap<String, Object>();
			for (String pageParamName : paramNames) {
				Object pageParamValue = requestContext.get(pageParamName);
				if (pageParamValue != null)
					params.put(pageParamName, pageParamValue);
				// The '.prev' companion is copied under its own name. For example, 'q' with q.prev
				// set puts both q and q.prev into the URL.
				Object pageParamPrevValue = requestContext.get(pageParamName + ".prev");
				if (pageParamPrevValue != null)
					params.put(pageParamName + ".prev", pageParamPrevValue);
			}
			
			String linkId = context.getStatus().getLinkId();
			String navId = BeanHelper.asString(requestContext.get("nav"));
			
			// Link and nav are kept when the page's decorator requires a link id, when its master
			// page's decorator does, or when the session holds a non-blank attribute named by the
			// link id. With a blank page id none of these checks run, and both are removed.
			boolean linkIdRequired = false;
			String pageId = BeanHelper.asString(requestContext.get("com.cyderex.rtx.PAGE"));
			if (!StringUtils.isBlank(pageId)) {
				PageService pageService = rtx.getPageService(pageId);
				linkIdRequired = pageService.getAdapter(DecoratorService.class).isLinkIdRequired();
				if (!linkIdRequired) {
					ModuleContext mc = status.getModuleContext();
					PageService mPageService = rtx.getPageService(pageId).getMasterPageService(mc);
					if (mPageService != null) {
						linkIdRequired = mPageService.getAdapter(DecoratorService.class).isLinkIdRequired();
					}
				}
				
				if (!linkIdRequired) {
					HttpSession httpSession = request.getSession(false);
					if (httpSession != null)
						linkIdRequired = !StringUtils.isBlank(BeanHelper.asString(httpSession.getAttribute(linkId)));
				}
			}
			
			if (linkIdRequired) {
				params.put("link", linkId);
				params.put("nav", navId);
			} else {
				// Both are removed explicitly because paramNames may already contain them;
				// computeRedirectParameterNames adds 'nav' for any page service.
				params.remove("link");
				params.remove("nav");
			}
			
			ModelService ms = rtx.getModelService();
			Set<String> linkPreservedParameters = ms.getLinkPreservedParameters();
			for (String paramName : linkPreservedParameters) {
				Object value = requestContext.get(paramName);
				if (value != null)
					params.put(paramName, value);
			}
			params.put("mc", context.getStatus().getModuleContext());
			
			// ajaxRefresh is never carried into the built URL, even when paramNames or the
			// preserved parameters include it.
			params.remove("ajaxRefresh");
			// no fallback site view in the link when the context is always valid
			SubContextManagerService subContextManager = (SubContextManagerService) rtx.getService("_subContextManager", SubContextManagerService.class);
        	if (subContextManager.isContextAlwaysValid(context)) {
        		// Only a fallback key prefixed with this model's id and a dot is dropped. For
        		// model id 'm', 'm.view' is removed while 'other.view' stays.
        		String fallbackSiteViewKey = (String)params.get("fllbck");
        		if (fallbackSiteViewKey != null && 
        			fallbackSiteViewKey.startsWith(ms.getModelId() + ".")) {
        			params.remove("fllbck");
				}
        	}
			
			// The callback is taken from the raw HTTP parameter, not from request scope.
			if (!StringUtils.isBlank(request.getParameter("cbck")))
				params.put("cbck", request.getParameter("cbck"));
			
			String targetId = status.getLogicPath();
			boolean secure = context.getBoolean("com.cyderex.rtx.USE_SECURE_SCHEMA", Scope.REQUEST);
			UriBuilder lastURL = UriBuilderFactory.newUriBuilder(request, secure, rtx);
			
			// Sign navigation
			Signer signer = Requests.getSigner(request, ms.getNavigationSecurityConfig());
			// When the request has a navigation signer, the target's action parameters are marked
			// to be signed in the built URL.
			if (signer != null) {
				lastURL.setSigner(new DefaultUriSigner(signer, false));
				lastURL.setSignedParameters(Actions.getParameterNames(targetId, status.getModuleContext(), rtx));
			}

			// With auto-redirect and URL fragments both on, the path comes from the fragments
			// helper. Otherwise the path is the target's URL name (or the logic path when there is
			// none) plus the server's URL extension. For example, target 'home' with no URL name
			// and extension '.x' gives 'home.x'.
			if (status.isAutoRedirectRequired() && rtx.getModelService().useURLFragments()) {
				lastURL.setAbsolute(true);
				lastURL.setPath(URLFragmentsHelper.computePath(targetId, servletContext, context.getScopedContext(Scope.SESSION), params));
			}
			else {
				if (Requests.isBoxedRequest(context, request, rtx))
					lastURL.setAbsolute(true);
				
				lastURL.setPath(StringUtils.defaultIfEmpty(rtx.getModelService().getURLName(targetId), targetId) + ms.getApplicationServerModel().getUrlExt());
			}
			
			lastURL.setHostAbsolute(hostAbsolute);
			lastURL.addParameters(params);

			return lastURL.build();
		} catch (Exception e) {
			throw new WebException("Unable to compute last URL", e);
		}
	}
	
	/**
	 * The response locale is set on every call. Form localization is skipped when the navigation
	 * restores a context.
	 */
	protected void localize(FormBean formBean, HttpServletRequest request, HttpServletResponse response, WebNavigationContext context) throws Exception {
		RTXManager rtx = getRTXManager();
		WebNavigationStatus status = context.getStatus();
		String pageId = status.getLogicPath();
		
		Locale locale = computeLocale(context);
		response.setLocale(locale);
		if (status.isRestoreContext())
			return;
		
		new FormHelper(formBean, context, rtx).localize(locale, pageId);
	}

	/**
	 * Reads the URL stored in the form property named after the link id and restores request
	 * values from it. For an Ajax refresh '_sr' is appended, so 'lnk1' becomes 'lnk1_sr'. A read
	 * error or an empty value is logged and ends the method without restoring anything.
	 */
	protected void restoreHiddenContext(FormBean formBean, WebNavigationContext context) throws Exception {
		WebNavigationStatus status = context.getStatus();
		logDebug("Restoring hidden context");
		String linkId = status.getLinkId();
		if (context.getStatus().isAjaxRefresh())
			linkId = linkId + "_sr";
		String url = null;
		try {
			url = BeanHelper.asString(formBean.get(linkId));
		} catch (Throwable e) {
			logError("Error occurred accessing the form bean property '" + linkId + "'.", e);
			return;
		}
		if (StringUtils.isEmpty(url)) {
			logError("The form bean property '" + linkId + "' is null. Please ensure that the JSP page includes a hidden field named '" + linkId + "'", null);
			return;
		}
		restoreUrlContext(url, formBean, context);
	}

	/**
	 * Uses the URL the form bean recorded as its last URL, instead of a hidden field.
	 */
	protected void restoreLastContext(FormBean formBean, WebNavigationContext context) throws Exception {
		logDebug("Restoring last context");
		restoreUrlContext(formBean.getLastURL(), formBean, context);
	}

	/**
	 * Parses the URL's parameters, drops the navigation-control ones, and applies sp and smc to
	 * the status. The remaining parameters go into request scope unless the form bean already has
	 * a property of that name, so the form's own values are not overwritten from the URL.
	 */
	private void restoreUrlContext(String url, FormBean formBean, WebNavigationContext context) throws Exception {
		boolean validationFailed = "validation-failed".equals(context.getStatus().getLinkId());
		HttpServletRequest request = (HttpServletRequest) context.get("HTTP_SERVLET_REQUEST", Scope.REQUEST);
		UriReader uriReader = newUriReader(url, request, true, context);
		Map<?, ?> parameters = uriReader.extractParameters();
		// These keys are removed before the copy loop, so they never reach request scope from a
		// restored URL.
		parameters.remove("link");
		parameters.remove("mc");
		parameters.remove("nav");
		parameters.remove("ajax");
		parameters.remove("ajaxRefresh");
		parameters.remove("CRC");

		WebNavigationStatus status = context.getStatus();
		// A blank sp or smc leaves the status's current start page or start module context
		// unchanged.
		String startPage = BeanHelper.asString(parameters.get("sp"));
		if (!StringUtils.isBlank(startPage))
			status.setStartPageId(startPage);
		String startModuleContext = BeanHelper.asString(parameters.get("smc"));
		if (!StringUtils.isBlank(startModuleContext))
			status.setStartModuleContext(ModuleContext.provideNew(startModuleContext, getRTXManager()));
		
		Map<String, Object> formProperties = formBean.getFormProperties();
		for (Iterator<?> i=parameters.entrySet().iterator(); i.hasNext();) {
			Map.Entry<?,?> entry = (Map.Entry<?,?>)i.next();
			String name = (String)entry.getKey();
			// After a link id of 'validation-failed', '.prev' entries from the URL are not copied.
			if (validationFailed && name.endsWith(".prev"))
				continue;
			
			if (!formProperties.containsKey(name)) { 
				Object value = entry.getValue();
				context.set(name, value, Scope.REQUEST);
				LogUtils.logDebug(name + "=", value, 300, this);
			}
		}
	}
}
