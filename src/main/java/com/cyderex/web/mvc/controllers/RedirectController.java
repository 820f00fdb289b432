/*
 * Carries navigation from one application model to another through a redirect in two steps. A
 * RedirectInfo records the source, the target, the parameters and a snapshot of the origin request
 * context and navigation status, and register stores it both under a request-scoped context key
 * and in the session. The exit endpoint reads that info from the request context and sends the
 * browser to the target model's wr_redirect path, with the info's id in the "orig" query
 * parameter. The enter endpoint finds the info in the session by that id, copies its parameters
 * into the request context and routes to the target operation or page. restoreOriginNavigation can
 * later put the saved request attributes, context and status back.
 */
package com.cyderex.web.mvc.controllers;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.EmptyContext;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.NavigationContextKey;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.page.MultiPageManagerService;
import com.cyderex.rtx.page.PageService;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.BaseUri;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class RedirectController extends AbstractController {

	public static final String LOGIC_PATH = "wr_redirect";
	public static final String EXIT_LOGIC_PATH = '/' + LOGIC_PATH + ".exit.do";
	public static final String ENTER_LOGIC_PATH = '/' + LOGIC_PATH + ".enter.do";
	public static final String REDIRECT_ORIG_KEY = "orig";

	/**
	 * Values under these keys are read from the request-scoped context on exit and copied into the
	 * redirect parameters. They overwrite entries already there, even when the value is null.
	 */
	private static final List<String> PASSED_PARAMETERS;
	/**
	 * Values under these keys are read from the request, attribute first and then parameter, into
	 * requestAttributes, which restoreOriginNavigation writes back onto a later request.
	 */
	private static final List<String> PASSED_REQUEST_ATTRIBUTES;

	static {
		List<String> l = new ArrayList<String>();
		l.add("boxed");
		l.add("fllbck");
		PASSED_PARAMETERS = Collections.unmodifiableList(l);
		
		l = new ArrayList<String>();
		l.add("ajax");
		l.add("boxed");
		PASSED_REQUEST_ATTRIBUTES = Collections.unmodifiableList(l);
	}
	
	@RequestMapping ( value = "/" + EXIT_LOGIC_PATH, method = { RequestMethod.GET,  RequestMethod.POST } )
	public Object exit(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		NavigationContext ctx = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
		// A RedirectInfo must already be registered on this request's context, because redirect
		// reads its fields without a check.
		RedirectInfo redirectInfo = RedirectInfo.CONTEXT_KEY.get(ctx);

		return redirect(redirectInfo, ctx, request);
	}

	@RequestMapping ( value = "/" + ENTER_LOGIC_PATH, method = { RequestMethod.GET,  RequestMethod.POST } )
	public Object enter(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		WebNavigationContext ctx = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);

		return forward(ctx, request, response);
	}

	private Object redirect(RedirectInfo redirectInfo, NavigationContext context, HttpServletRequest request) throws Exception {
		RTXManager s = getRTXManager();
		RTXApplication application = s.getApplication();
		// Only the scheme, host and port of this base URI are kept when the URI is rebuilt below.
		URI u = URI.create(BaseUri.get(Requests.isSecure(request), request, servletContext));
		// The target has the form "model.logicPath". For "m1.p/x" this yields "m1" here, and
		// forward later keeps "p/x".
		String targetModelId = StringUtils.substringBefore(redirectInfo.to, ".");
		// The path is built as /application/modelName/wr_redirect plus the server URL extension.
		// An extension of ".do" gives "/app/model/wr_redirect.do".
		String service = '/'+application.getName()
    				+'/'+application.getModelName(targetModelId)
    				+'/'+ LOGIC_PATH + s.getModelService().getApplicationServerModel().getUrlExt();
		
		// The id is the only link between this request and the enter request, which uses it to
		// look the info up in the session.
		String query = REDIRECT_ORIG_KEY + "=" + redirectInfo.id;
		boolean pageXML = "true".equals(request.getParameter("pxml"));
		if ( pageXML ) {
			query += "&pxml=true";
		}
		// The multi-argument URI constructor quotes illegal characters in the path and query. It
		// drops any user info and fragment from the base.
		u = new URI(u.getScheme(), null, u.getHost(), u.getPort(), service, query, null);
		// Link-preserved parameters are added only when the caller did not set them explicitly, so
		// explicit values win. The orig key is skipped so the redirect id is not overwritten.
		Iterator<?> liter = s.getApplication().getRuntimeManager().getModelService().getLinkPreservedParameters().iterator();
		while (liter.hasNext()) {
			String linkParam = (String) liter.next();
			if (!REDIRECT_ORIG_KEY.equals(linkParam) && !redirectInfo.parameters.containsKey(linkParam)) {
				redirectInfo.parameters.put(linkParam, context.get(linkParam, Scope.REQUEST));
			}
		}
		// Stored as a Boolean, because forward casts the "ajax" entry back to Boolean and applies
		// it to the navigation status instead of the context.
		redirectInfo.parameters.put("ajax", context.getStatus().isAjax());
		for (String key : PASSED_PARAMETERS) {
			Object value = context.get(key, Scope.REQUEST);
			redirectInfo.parameters.put(key, value);
		}
		for (String key : PASSED_REQUEST_ATTRIBUTES) {
			String value = getRequestAttributeOrParameter(request, key);
			redirectInfo.requestAttributes.put(key, value);
		}
		return Route.redirectTo(u.toString()).build();
	}

	private Object forward(WebNavigationContext context,
			HttpServletRequest request, HttpServletResponse response)
			throws WebException, RTXException {
		RTXManager s = getRTXManager();
		// A blank or missing id is rejected with a bad-request error before any session lookup.
		String redirectOrig = Requests.getRequestAttributeOrParameter(request, REDIRECT_ORIG_KEY);
		if (StringUtils.isBlank(redirectOrig)) {
			throw new WebException("Missing redirect 'orig' parameter").badRequest();
		}

		RedirectInfo redirectInfo = (RedirectInfo) context.get(redirectOrig, Scope.SESSION);
		if (redirectInfo == null) {
			throw new WebException("Invalid redirect 'orig' parameter").badRequest();
		}
		Iterator<Map.Entry<String, Object>> entries = redirectInfo.getParameters().entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, Object> entry = entries.next();
			// "ajax" is the single key that is routed to the status. Every other entry becomes a
			// request-scoped context value.
			if ("ajax".equals(entry.getKey())) {
				((ModifiableNavigationStatus)context.getStatus()).setAjax((Boolean)entry.getValue());
			} else {
				context.set(entry.getKey(), entry.getValue(), Scope.REQUEST);
			}
		}
		// With no "from" there is no way back to the origin, so the session entry and every trace
		// of the orig marker are dropped. Otherwise they stay for a later jumpBack or restore.
		if (redirectInfo.from == null ) {
			context.remove(redirectOrig);
			if (request.getAttribute(REDIRECT_ORIG_KEY) != null ) {
				request.removeAttribute(REDIRECT_ORIG_KEY);
			} 
			context.remove(REDIRECT_ORIG_KEY);				
		}
		String to = StringUtils.substringAfter(redirectInfo.to, ".");
		to = resolveLogicPath(to);
		context.getStatus().setLogicPath(to);
		// The status now points at the target logic path and asks for an automatic redirect.
		context.getStatus().setAutoRedirectRequired(true);
		Service service = s.getService(to);
		// Operations are routed internally. Pages become a browser redirect to their absolute URL
		// when the service exists and the session cleanup succeeds, and otherwise they are
		// rendered directly. Any other service type raises an error.
		if (service instanceof OperationService) {
			return Route.toOperation(to).build();
		} else if (service instanceof PageService) {
			if (s.serviceExists(to) && cleanupSessionContext(context, request, response)) {
				UriBuilder uriBuilder = UriBuilderFactory.newUriBuilder(request, Requests.isSecure(request), s);
				uriBuilder.setAbsolute(true);
				uriBuilder.setPath('/'+ to + s.getModelService().getApplicationServerModel().getUrlExt());
				// An AJAX caller gets a client-side redirect, because a plain HTTP redirect would
				// be followed inside the AJAX request.
				if ("true".equals(getRequestAttributeOrParameter(request, "ajax"))) {
					return Route.clientRedirectTo(uriBuilder.build(), request).build();					
				} else {
					return Route.redirectTo(uriBuilder.build()).build();
				}	
			} else {
				return Route.toPage(to).build();
			}				
		} else {
			throw new WebException("Unable to foward to "+to+" service ("+service+")");
		}
	}

	/**
	 * Holds the state of one redirect. It implements Serializable so it can be stored in the
	 * session between the exit and enter requests.
	 */
	public static final class RedirectInfo implements Serializable {

		private static final long serialVersionUID = 1L;
		private static final Log LOG = LogFactory.getLog(RedirectInfo.class);
		
		public static final NavigationContextKey<RedirectInfo> CONTEXT_KEY = 
				new NavigationContextKey<RedirectInfo>("com.cyderex.web.mvc.REDIRECT_INFO", 
						RedirectInfo.class, Scope.REQUEST);

		/**
		 * Request values captured when an instance is built, so the origin request's refresh and
		 * paging flags can be restored later.
		 */
		private static final Set<String> PRESERVED_REQUEST_ATTRIBUTES;
		
		static {
			Set<String> set = new LinkedHashSet<String>();
			set.add("ajaxRefresh");
			set.add("sp");
			set.add("smc");
			PRESERVED_REQUEST_ATTRIBUTES = Collections.unmodifiableSet(set);
		}		
		
		
		final String id;
		String from;
		String to;
		Map<String, Object> parameters;
		Map<String, Object> requestAttributes; 
		Map<String, Object> originalRequestAttributes; 
		ScopedContext originRequestContext;
		NavigationStatus originNavigationStatus;
		boolean backwardJumpDone;
		
		public RedirectInfo(String from, String to, Map<String, Object> parameters, NavigationContext context) {
			// The id is the identity hash written in base 21 and upper-cased. A hash of 100 gives
			// 4·21+16, which is "4G".
			this.id = Integer.toString(hashCode(), 21).toUpperCase();
			this.from = from;
			this.to = to;
			// A null map becomes an empty, mutable one, because redirect adds entries to it.
			this.parameters = parameters != null ? parameters : new HashMap<String, Object>();
			this.requestAttributes = new HashMap<String, Object>(); 

			HttpServletRequest request = context != null ? 
					(HttpServletRequest) context.get("HTTP_SERVLET_REQUEST", Scope.REQUEST) : null;
			if ( request != null ) {
				originalRequestAttributes = new HashMap<String, Object>();
				for ( String key : PRESERVED_REQUEST_ATTRIBUTES) {
					String value = getRequestAttributeOrParameter(request, key);
					// Blank values are skipped, so restoring never sets an empty attribute.
					if ( ! StringUtils.isBlank(value) ) {
						originalRequestAttributes.put(key, value);								
					}
				}
				// Made read-only because it is only read again when restoring.
				originalRequestAttributes = Collections.unmodifiableMap(originalRequestAttributes);
			} else {
				originalRequestAttributes = Collections.emptyMap(); 
			}
			
			if (context != null) {
				// The snapshot is a working copy without the servlet request and response, so it
				// does not hold this request's servlet objects.
				originRequestContext = context.getRequestContext().createWorkingCopy();
				originRequestContext.remove("HTTP_SERVLET_REQUEST");
				originRequestContext.remove("HTTP_SERVLET_RESPONSE");
				originNavigationStatus = context.getStatus().createWorkingCopy();
			} else {
				// Without a context the origin status stays null and the saved context is empty.
				originRequestContext = EmptyContext.withScope(Scope.REQUEST);
			}
		}
		
		/**
		 * Attributes take precedence over parameters. A conversion failure is logged and treated
		 * as a missing value.
		 */
		private String getRequestAttributeOrParameter(HttpServletRequest request, String key) {
			String value = null; 
			try {
				value = BeanHelper.asString(request.getAttribute(key));
			} catch (Exception e) {
				LOG.warn("Unable to read request attribute '"+key+"'", e);
			}
			if ( value == null ) {
				try {
					value = BeanHelper.asString(request.getParameter(key));
				} catch (Exception e) {
					LOG.warn("Unable to read request parameter named '"+key+"'", e);
				}
			}
			return value;
		}

		public RedirectInfo register(NavigationContext context) {
			CONTEXT_KEY.set(context, this);
			// Also stored in the session under "WR_SHARED." plus the id, so the info outlives the
			// current request.
			context.set("WR_SHARED"+"."+this.getId(), this, Scope.SESSION);
			return this;
		}

		public String getId() {
			return id;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}

		/**
		 * A read-only view. Changes go through jumpBack, which replaces the whole map.
		 */
		public Map<String, Object> getParameters() {
			return Collections.unmodifiableMap(parameters);
		}
		
		/**
		 * Removes the id and orig markers, then reapplies attributes in order. Original attributes
		 * go first and requestAttributes second, so the latter win on a shared key. The origin
		 * context and status are then restored, but the current multi-page state and AJAX flag are
		 * kept, because they describe the ongoing request.
		 */
		public void restoreOriginNavigation(NavigationContext navigationContext) throws WebException, RTXException {
			navigationContext.remove(this.getId());
			navigationContext.remove(REDIRECT_ORIG_KEY);
			boolean isAjax = navigationContext.getStatus().isAjax();

			HttpServletRequest request = (HttpServletRequest) navigationContext.get("HTTP_SERVLET_REQUEST", Scope.REQUEST);
			Requests.setAttributes(request, originalRequestAttributes);
			Requests.setAttributes(request, requestAttributes);
			navigationContext.getRequestContext().setAll(originRequestContext);
			MultiPageManagerService.MultiPageState multiPageState = navigationContext.getStatus().getMultiPageState();
			((ModifiableNavigationStatus)navigationContext.getStatus()).set(originNavigationStatus);
			((ModifiableNavigationStatus)navigationContext.getStatus()).setMultiPageState(multiPageState);
			((ModifiableNavigationStatus)navigationContext.getStatus()).setAjax(isAjax);
		}
		
		/**
		 * Reverses direction: the previous source becomes the target, and the caller becomes the
		 * new source. The flag is set so callers can tell a return trip from a first jump.
		 */
		public void jumpBack(String from, Map<String, Object> parameters) {
			this.to = this.from;
			this.from = from;
			this.parameters = parameters;
			this.backwardJumpDone = true;
		}

		public boolean isBackwardJumpDone() {
			return this.backwardJumpDone;
		}
	}
}
