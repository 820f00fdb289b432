/*
 * Finds or creates the SessionContext for a web request and records it in ThreadLocalContext.
 * getSessionContext chooses a path from the navigation status. Stateless requests reuse the
 * context of the NavigationContext on the request or get a fresh one. Stateful requests use the
 * HTTP session: one context per session, or one per msessionId value when msessionId is a
 * link-preserved parameter. When the application has a SessionManager, the stateful context is
 * then bound to an ApplicationSession chosen from the context's stored id and the session cookie.
 * Lazily created session attributes are checked, then rechecked under a lock on the HttpSession.
 */
package com.cyderex.web.mvc.context;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.ApplicationSession;
import com.cyderex.rtx.application.SessionManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.ContextFactory;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.session.CookiesHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class SessionContextProvider {
	/**
	 * The logger is named after ApplicationSession rather than this class, so binding messages
	 * appear under that category.
	 */
	protected static final Log SESSION_LOG = LogFactory.getLog(ApplicationSession.class);

	/**
	 * Returns a session context that is bound to the current navigation flow. 
	 * 
	 * @param httpServletRequest	current HTTP request
	 * @param status				current web navigation status
	 * @param rtx 					current thread-local RTX manager
	 * @return the session context or a newly created instance
	 * @throws WebException 		if an error occurs while retrieving the session context
	 */
	public static SessionContext getSessionContext(
			HttpServletRequest httpServletRequest,
			WebNavigationStatus status,
			RTXManager rtx) throws WebException {
		// Any exception from either path, checked or unchecked, is wrapped in a WebException.
		try {
			SessionContext sessionContext = null;

			// stateful navigation
			if (status.isStatefulNavigation()) {
				sessionContext = locateStatefulSessionContext(httpServletRequest, rtx);
			}
			
			// stateless web navigation
			else {
				sessionContext = locateStatelessSessionContext(httpServletRequest, rtx);
			}
			
			// Stateful single-session lookups have already set this, but the stateless and
			// multi-session paths do not, so it is set here for every path.
			ThreadLocalContext.setSessionContext(sessionContext);
			return sessionContext;

		} catch (Exception e) {
			throw new WebException("UNable to retrieve the session context", e);
		}
	}

	public static SessionContext locateSessionContext(HttpSession session) throws RTXException {
		
		// The unsynchronized first read keeps the common case lock-free, and the recheck under the
		// session lock stops two concurrent requests from each creating and storing a different
		// context.
		SessionContext sessionContext = WebConstants.SESSION_CONTEXT_KEY.get(session);
		if (sessionContext == null)
			synchronized (session) {
				sessionContext = WebConstants.SESSION_CONTEXT_KEY.get(session);
				if (sessionContext == null) {
					sessionContext = createNew();
					WebConstants.SESSION_CONTEXT_KEY.set(session, sessionContext);
				}
			}
		// Both thread-local values are set on every call, whether the context was found or
		// created.
		ThreadLocalContext.setSessionContext(sessionContext);
		ThreadLocalContext.setSessionId(session.getId());
		return sessionContext;
	}

	private static SessionContext locateStatelessSessionContext(
			HttpServletRequest httpServletRequest,
			RTXManager rtx) {
		// Stateless navigation never touches the HTTP session, and a context created here is not
		// stored anywhere by this method.
		NavigationContext navigationContext = WebConstants.NAVIGATION_CONTEXT_KEY.get(httpServletRequest);
		if (navigationContext != null)
			return navigationContext.getSessionContext();
		else
			return createNew();
	}

	private static SessionContext locateStatefulSessionContext(
			HttpServletRequest httpServletRequest,
			RTXManager rtx) throws Exception {
		// getSession() creates an HTTP session when the request has none, so the stateful path
		// always has a session id to record.
		final HttpSession session = httpServletRequest.getSession();
		ThreadLocalContext.setSessionId(session.getId());
		SessionContext sessionContext = null;
		if (rtx.getModelService().getLinkPreservedParameters().contains("msessionId"))
			sessionContext = locateMultiSessionContext(httpServletRequest, session);
		else 
			sessionContext = locateSessionContext(session);

		SessionManager sessionManager = rtx.getApplication()
				.getSessionManager();
		// Without a SessionManager, the context is returned with no application-session binding.
		if (sessionManager != null) {
			String appSessionId = BeanHelper
					.asString(sessionContext
							.get("com.cyderex.rtx.session.APP_SESSION_ID"));
			String appSessionIdCookieValue = CookiesHelper
					.getApplicationSessionId(httpServletRequest, rtx);
			// keep the current binding if the bound application session is still
			// alive and is consistent with the application session cookie
			if (!StringUtils.isBlank(appSessionId)
					&& sessionManager.lookupSession(appSessionId) != null) {
				// The bound application session is alive at this point. For a new HTTP session the
				// binding is kept unless the cookie names a different live session. For example,
				// bound id A with cookie A, or with a cookie naming no live session, keeps A,
				// while a live cookie B falls through and rebinds to B. For an existing HTTP
				// session only an exact cookie match keeps the binding.
				if (session.isNew()) {
					boolean isValidAppSessionIdCookie = !StringUtils.isBlank(appSessionIdCookieValue)
							&& sessionManager.lookupSession(appSessionIdCookieValue) != null;
					if (!isValidAppSessionIdCookie || appSessionIdCookieValue.equals(appSessionId))
						return sessionContext;
				} else if (appSessionId.equals(appSessionIdCookieValue))
					return sessionContext;
			}
			// This line is reached when no live bound session exists or the cookie disagrees, and
			// for an existing HTTP session even a missing cookie lands here.
			sessionContext.set("com.cyderex.rtx.session.BOUND_FLAG", Boolean.FALSE);
			// A non-empty cookie value takes precedence over the bound id. For example, with an
			// empty cookie and bound id A already expired, the lookup of A returns null and
			// createNewSession runs.
			ApplicationSession appSession = sessionManager
					.lookupSession(StringUtils.defaultIfEmpty(
							appSessionIdCookieValue,
							appSessionId));
			if (appSession == null) {
				appSession = sessionManager.createNewSession();
			}
			// Disposing the application session invalidates this HTTP session for the current
			// model. Any exception from invalidate, such as one from an already invalidated
			// session, is ignored.
			appSession.setModelListener(
					rtx.getModelService().getModelId(),
					new ApplicationSession.SessionListener() {
						public void onDispose() {
							try {
								session.invalidate();
							} catch (Exception e) {
							}
						}
					});
			// The guard skips resolving the model name and building the message when debug logging
			// is off.
			if (SESSION_LOG.isDebugEnabled()) {
				String model = rtx.getApplication().getModelName(
						rtx.getModelService().getModelId());
				SESSION_LOG
						.debug(new StringBuilder("[")
								.append(model)
								.append("] Binding HTTP session '")
								.append(session.getId())
								.append("' to enterprise session ")
								.append(appSession.getId()).toString());
			}
			// After binding, the application session id is exposed as a request attribute for the
			// rest of this request.
			appSession.bind(sessionContext);
			httpServletRequest.setAttribute("com.cyderex.rtx.session.APP_SESSION_ID", appSession
					.getId());
		}
		return sessionContext;
	}
	
	/**
	 * Returns the session context associated with a request,
	 * indexed by the <code>msessionId</code> request parameter.
	 * This implements the <em>mstateful</em> navigation.
	 * 
	 * @param httpServletRequest 		The current HTTP request object.
	 * @param session					The current HTTP session.
	 * @return							A <code>SessionContext</code> object, associated 
	 * 									with the current multisession id.
	 */
	@SuppressWarnings("unchecked")
	private static SessionContext locateMultiSessionContext(HttpServletRequest httpServletRequest, HttpSession session) {
		// One timestamp serves as the default msessionId, the LRU timestamp and the expiry
		// reference, so all three agree within a call.
		long currentMillis = System.currentTimeMillis(); 
		String multiSessionId = Requests.getRequestAttributeOrParameter(httpServletRequest, "msessionId");
		// A missing id becomes the current time in milliseconds, stored as a request attribute so
		// later lookups in the same request find it. For example, a request at millisecond 5000
		// gets msessionId "5000".
		if (StringUtils.isEmpty(multiSessionId)) {
			multiSessionId = String.valueOf(currentMillis);
			httpServletRequest.setAttribute("msessionId", multiSessionId);
		}
		
		// keep the multi-sessions LRU
		Map<String, String> multiSessionsLastModified = (Map<String, String>) 
				session.getAttribute("com.cyderex.web.mvc.MULTI_SESSIONS_LAST_MODIFIED");
		if (multiSessionsLastModified == null)
			synchronized (session) {
				multiSessionsLastModified = (Map<String, String>) 
						session.getAttribute("com.cyderex.web.mvc.MULTI_SESSIONS_LAST_MODIFIED");
				if (multiSessionsLastModified == null) {
					multiSessionsLastModified = MapUtils.synchronizedMap(new HashMap<String, String>());
					session.setAttribute("com.cyderex.web.mvc.MULTI_SESSIONS_LAST_MODIFIED", multiSessionsLastModified);
				}
			}
		// Timestamps are stored as strings and parsed back with Long.valueOf during expiry.
		multiSessionsLastModified.put(multiSessionId, String.valueOf(currentMillis));
		
		// get the multi-sessions map
		Map<String, SessionContext> multiSessions = (Map<String, SessionContext>) 
				session.getAttribute("com.cyderex.web.mvc.MULTI_SESSIONS");
		if (multiSessions == null)
			synchronized (session) {
				multiSessions = (Map<String, SessionContext>) 
						session.getAttribute("com.cyderex.web.mvc.MULTI_SESSIONS");
				if (multiSessions == null) {
					multiSessions = MapUtils.synchronizedMap(new HashMap<String, SessionContext>());
					session.setAttribute("com.cyderex.web.mvc.MULTI_SESSIONS", multiSessions);
				}
			}
		
		// remove multi-sessions older than session max inactive interval
		long timeout = 1000L * session.getMaxInactiveInterval();
		// A non-positive max inactive interval disables expiry. With 1800 seconds the timeout is
		// 1,800,000 ms, so an id last touched 1,800,001 ms ago is removed from both maps, while
		// the current id, just stamped, never is. Traversal holds the map's own lock, as
		// synchronizedMap requires for iteration.
		if (timeout > 0L) synchronized (multiSessionsLastModified) {
			Iterator<Map.Entry<String, String>> i = multiSessionsLastModified.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, String> entry = i.next();
				long lastModified = Long.valueOf(entry.getValue().toString());
				if (currentMillis - lastModified > timeout) {
					multiSessions.remove(entry.getKey());
					i.remove();
				}
			}
		}
		
		// get (or create) the session context related to the current multi session id
		SessionContext sessionContext = multiSessions.get(multiSessionId);
		// A new context also stores its msessionId value as an entry, so code that holds only the
		// context can read which id it belongs to.
		if (sessionContext == null) {
			sessionContext = createNew();
			multiSessions.put(multiSessionId, sessionContext);
			sessionContext.set("msessionId", multiSessionId);
		}
		
		// store the session context in the session, so that 
		// it can be reclaimed in other logic redirects
		WebConstants.SESSION_CONTEXT_KEY.set(session, sessionContext);
		
		// SESSION_CONTEXT_KEY is overwritten on every call, so it holds the context of the most
		// recently served msessionId, not of all of them.
		return sessionContext;
	}

	/**
	 * Every new context in this class comes from ContextFactory through this method.
	 */
	private static SessionContext createNew() {
		return ContextFactory.createNewSessionContext();
	}
}
