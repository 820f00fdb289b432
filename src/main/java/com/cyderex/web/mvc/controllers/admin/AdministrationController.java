/*
 * Spring controller for the administration console. Each request gets the session-held form bean,
 * publishes the base URI and application name, disables caching, then handles logout and login.
 * Login succeeds through a session flag or through credentials checked against the admin-area
 * properties. A signed-in request may carry a link id, which is offered to each section in turn,
 * followed by a redirect back unless a section flagged failure. Otherwise every section fills its
 * contents and the admin view is rendered. Sections are built fresh for each request.
 */
package com.cyderex.web.mvc.controllers.admin;

import com.cyderex.data.crypto.PasswordHelper;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.controllers.AbstractController;
import com.cyderex.web.mvc.controllers.Route;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.Headers;
import com.cyderex.web.mvc.uri.UriBuilderFactory;
import com.cyderex.web.mvc.validation.ErrorMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * RTX application administration console controller.
 * 
 */
@Controller
public class AdministrationController extends AbstractController {

    /**
     * Router sends the configured admin path to this same value.
     */
    public static final String EXECUTE_ADMIN_PATH = "/home.admin.do";

    public static final String ADMIN_FORMBEAN_NAME = "AdminFormBean";

    public static final String LOGIN_PAGE_PATH = "WEB-INF/administration/WRAdminLogin";
    public static final String ADMIN_PAGE_PATH = "WEB-INF/administration/WRAdmin";

    /**
     * Compute list of administration sections available in the console.
     * 
     * @param context current context
     * @return list of administration sections
     * @throws WebException
     * @throws RTXException
     */
    private List<AdminSection> getSections(WebNavigationContext context) throws WebException, RTXException {
        // List order sets which section sees a link first; the localization section appears only
        // when bundles are stored in the database.
        List<AdminSection> sections = new ArrayList<AdminSection>();
        RTXManager rtx = getRTXManager();
        sections.add(new GeneralSection(context, rtx));
        sections.add(new ProtectionSection(context, rtx));
        if ("database".equals(rtx.getLocalizationService().getBundleStorageType())) {
            sections.add(new LocalizationSection(context, rtx));
        }
        return sections;
    }

    @RequestMapping(value = { AdministrationController.EXECUTE_ADMIN_PATH }, method = { RequestMethod.GET, RequestMethod.POST })
    public Object execute(@ModelAttribute("command")
    AdminFormBean bean, BindingResult result, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();

        logDebug("================== Entering Administration Controller ==================");

        String baseUri = UriBuilderFactory.newUriBuilder(request,
                getRTXManager()).setPath("/").setAbsolute(true).build();
        // Guarantees a trailing slash so that pages can append relative paths directly.
        request.setAttribute("wrBaseURI", baseUri.endsWith("/") ? baseUri : baseUri + "/");
        request.setAttribute("applicationName", getRTXApplication().getName());
        Headers.setNoCache(response);

        if ("logout".equals(status.getLinkId())) {
            // Clearing the flag before checkLogin means a logout always ends on the login page.
            context.remove("admin.logon");
            return Route.toView(LOGIN_PAGE_PATH).build();
        }

        // An unauthenticated request shows the login page, with an error in the binding result if
        // credentials were typed.
        if (!checkLogin(bean, context, result, request)) {
            return Route.toView(LOGIN_PAGE_PATH).build();
        }

        // A successful "login" submission redirects to the last URL instead of rendering the
        // console directly.
        if ("login".equals(status.getLinkId())) {
            return Route.redirectTo(status.getLastUrl()).build();
        }

        List<AdminSection> sections = getSections(context);

        if (!StringUtils.isBlank(status.getLinkId())) {
            boolean linkHandled = false;
            // Stops at the first section returning true; AdminSection.handleLink returns false
            // unless a section overrides it.
            for (Iterator<AdminSection> it = sections.iterator(); !linkHandled && it.hasNext();) {
                AdminSection section = it.next();
                linkHandled = section.handleLink(status.getLinkId(), request, bean);
            }
            // The redirect happens whether or not any section took the link; only the failure
            // attribute makes the request fall through and render the console.
            if (!Boolean.TRUE.equals(request.getAttribute(AdminSection.HANDLE_LINK_FAILED_KEY))) {
                return Route.redirectTo(status.getLastUrl()).build();
            }
        }

        // Each section fills its own map, stored in the request under the section id.
        for (AdminSection section : sections) {
            section.computeContents(bean);
        }

        logDebug("================== Leaving Administration Controller ==================");
        return Route.toView(ADMIN_PAGE_PATH).build();
    }

    /**
     * Check login status and login input if present.
     * 
     * @param bean page bean
     * @param context current context
     * @param result binding result
     * @param request current HTTP request
     * @return true if user is authenticated
     * @throws Exception
     */
    private boolean checkLogin(AdminFormBean bean, WebNavigationContext context, BindingResult result, HttpServletRequest request) throws Exception {
        // An already signed-in session skips the credential check entirely.
        if (context.getBoolean("admin.logon", Scope.SESSION)) {
            return true;
        }
        String userName = bean.getUserName();
        String password = bean.getPassword();
        // The bean lives in the session, so its password is cleared before checking and the typed
        // value is not kept there.
        bean.setPassword(null);
        ModelService ms = getRTXApplication().getRuntimeManager().getModelService();
        // Missing or empty properties become "", and the check below then refuses every login,
        // because both values must be non-empty.
        String adminUser = StringUtils.defaultIfEmpty(ms.getAdminAreaProperty("username"), "");
        String adminPassword = StringUtils.defaultIfEmpty(ms.getAdminAreaProperty("password"), "");
        if (!adminUser.isEmpty() && !adminPassword.isEmpty() && adminUser.equals(userName) && isMatchingPassword(password, adminPassword,
                "true".equals(ms.getAdminAreaProperty("cryptedPassword")))) {
            context.set("admin.logon", Boolean.TRUE, Scope.SESSION);
            bean.setUserName(null);
            return true;
        }
        // The error is added only if something was typed, so a first visit with empty fields shows
        // the login page without a message.
        if (!StringUtils.isBlank(userName) || !StringUtils.isBlank(password)) {
            ValidationError error = new ValidationError("Login failed, wrong username or password.");
            result.addError(new ErrorMessage("command", "login", error, request, getRTXManager()));
        }
        return false;
    }

    /**
     * Check if the provided password matches the configured one.
     * 
     * @param password provided password
     * @param adminPassword configured password
     * @param cryptedPassword true if the configured password is a PBKDF2 hash
     * @return true if the password matches the configuration
     * @throws RTXException
     */
    private boolean isMatchingPassword(String password, String adminPassword, boolean cryptedPassword) throws RTXException {
        // Plain mode compares with equals on the configured value, so a null typed password just
        // gives false.
        if (!cryptedPassword) {
            return adminPassword.equals(password);
        } else {
            try {
                // The hash mode uses PBKDF2 with HMAC-SHA1, and any failure while verifying is
                // wrapped in an RTXException.
                return PasswordHelper.verifyPbkdf2Hash(password, adminPassword, "PBKDF2WithHmacSHA1");
            } catch (Exception e) {
                throw new RTXException("Unable to verify the password.", e);
            }
        }
    }

    /**
     * Spring calls this before execute to supply the "command" bean. A session holds one bean,
     * created on first use, and its form context is linked to the session-scoped context.
     */
    @ModelAttribute("command")
    public AdminFormBean locatePageFormBean(HttpServletRequest request, HttpServletResponse response) throws Exception {
        NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        AdminFormBean formBean = (AdminFormBean) context.get(ADMIN_FORMBEAN_NAME, Scope.SESSION);
        if (formBean == null) {
            formBean = new AdminFormBean();
            context.set(ADMIN_FORMBEAN_NAME, formBean, Scope.SESSION);

            formBean.getFormContext().set(WebConstants.SESSION_CONTEXT_KEY.getName(), context.getScopedContext(Scope.SESSION));
        }
        return formBean;
    }
}
