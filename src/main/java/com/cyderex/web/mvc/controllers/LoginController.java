package com.cyderex.web.mvc.controllers;

import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.Scope;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.web.mvc.form.LoginFormBean;
import com.cyderex.web.mvc.resource.QueryStrings;
import com.cyderex.web.mvc.resource.Requests;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * <p>
 * This controller executes the login page service (i.e. the login action).
 * </p>
 */
@Controller
public class LoginController extends AbstractController {

	/**
	 * The login path
	 */
	protected static final String LOGIN_PATH = "login";

	/**
	 * The prepare login path
	 */
	protected static final String PREPARE_LOGIN_PATH = "/prepare.login.do";

	/**
	 * The execute login path
	 */
	protected static final String EXECUTE_LOGIN_PATH = "/execute.login.do";

	/**
	 * The login form bean name variable
	 */
	protected static final String LOGIN_FORMBEAN_NAME = "LoginFormBean";

	/**
	 * Shows the login page. The last URL is stored in the session-held login bean so that
	 * executeLogin can redirect back to it after authentication.
	 */
	@RequestMapping(value = PREPARE_LOGIN_PATH, method = { RequestMethod.GET,
			RequestMethod.POST })
	public Object prepareLogin(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(
				request).getStatus();
		logDebug("================== Entering Prepare Login Controller ==================");

		FormBean formBean = locatePageFormBean(request, response);

		// Cache the last URL
		String lastUrl = status.getLastUrl();
		// A null last URL leaves any value from an earlier visit in the session bean.
		if (lastUrl != null) {
			formBean.setLastURL(lastUrl);
		}
		logDebug("Preparing login for URL: " + lastUrl);

		// Locate the login page of the logic path
		String loginPage = getRTXManager().getModelService().getLoginPage(status
				.getLogicPath(), status.getModuleContext());
		// The attribute always holds the login page without the leading slash, even for Ajax
		// requests, which forward to the Ajax response view instead.
		request.setAttribute(
				"com.cyderex.web.mvc.PAGE_CONTENT_URL_KEY", loginPage);
		// Ajax requests are forwarded to the Ajax response view
		loginPage = status.isAjax() ? "/_response_ajax.jsp" : "/" + loginPage;

		logDebug("Page Forward: " + loginPage);

		logDebug("================== Leaving Prepare Login Controller ==================");
		return Route.toView(loginPage).build();
	}

	@RequestMapping(value = EXECUTE_LOGIN_PATH, method = { RequestMethod.POST })
	public Object executeLogin(
			@ModelAttribute("command") LoginFormBean formBean,
			BindingResult result, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY
				.get(request);
		WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(
				request).getStatus();
		logDebug("================== Entering Login Controller ==================");

		// Prepare the forward redirect for the login
		status.setAutoRedirectRequired(true);
		// Store login action id
		status.setFormPost(false);
		status.registerOperationChainStep("execute.login");

		if (formBean == null) {
			throw new WebException("Missing form bean");
		}

		// Get the username & password and then remove the password
		// from the form bean
		String username = formBean.getUserName();
		String password = formBean.getPassword();
		// The bean lives in the session (see locatePageFormBean), so the password is cleared
		// before any check can throw; it is never kept there past this point.
		formBean.setPassword(null);
		// Get the last URL
		String lastURL = formBean.getLastURL();
		logDebug("lastURL: " + lastURL);
		// Only null is rejected. An empty lastURL passes but skips the parameter extraction below.
		if (lastURL == null) {
			throw new WebException("Missing lastURL form bean property");
		}

		// Validate lastURL
		Requests.validateApplicationUrl(lastURL, request, servletContext);

		// check login is enabled
		if (getRTXManager().getConfiguration().getBooleanProperty(
				"disableImpliedLogin")) {
			// Checked after URL validation and before any login attempt.
			throw new WebSecurityException("Login action disabled");
		}

		// Compute the link opt params list, these parameters must be persisted
		// when redirecting to last URL
		if (!StringUtils.isBlank(lastURL)) {
			URLCodec urlCodec = WebConstants.URL_CODEC_KEY.get(servletContext);

			Map<String, Object> lastURLParams = QueryStrings
					.extractQueryParameters(lastURL, urlCodec);

			Set<String> linkPreservedParams = getRTXManager()
					.getModelService().getLinkPreservedParameters();

			// Move all extracted parameters to request scope.
			for (String key : linkPreservedParams) {
				if (!StringUtils.isBlank(key)) {
					final Object value = lastURLParams.get(key);
					if (value != null) {
						request.setAttribute(key, value);
					}
				}
			}
		}

		logDebug("Redirecting to: " + lastURL);

		// A blank username skips authentication, but the session context is still updated and the
		// redirect still happens.
		if (!StringUtils.isBlank(username)) {
			getRTXManager().getAuthenticationService().performLogin(username,
					password, context);
		}

		// Manage "remember credentials" from login form bean
		if ("true".equals(BeanHelper.asString(formBean
				.get("rememberCredentials")))) {
			// Only the exact string "true" enables remembered credentials.
			context.set("com.cyderex.rtx.REMEMBER_CREDENTIAL",
					Boolean.TRUE, Scope.REQUEST);
		}
		// Copy the web request context into the new session
		updateSessionContext(context, request, response);

		// Redirect
		logDebug("================== Leaving Login Controller ==================");
		return Route.redirectTo(lastURL).build();
	}

	/**
	 * Locates the Page form bean: if not found creates one new and stores it in
	 * the user session.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @return the page form bean
	 * @throws Exception
	 *             if some error occur
	 */
	@ModelAttribute("command")
	public LoginFormBean locatePageFormBean(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY
				.get(request);

		String sessionKey = LOGIN_FORMBEAN_NAME;
		// There is one login bean per session, stored under a fixed key and created lazily. The
		// session scoped context is put into its form context only when it is created.
		LoginFormBean formBean = (LoginFormBean) request.getSession()
				.getAttribute(sessionKey);
		if (formBean == null) {
			formBean = new LoginFormBean();
			request.getSession().setAttribute(sessionKey, formBean);
			formBean.getFormContext().set(
					WebConstants.SESSION_CONTEXT_KEY.getName(),
					context.getScopedContext(Scope.SESSION));
		}

		return formBean;
	}
}
