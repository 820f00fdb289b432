/*
 * Handles every "*.page.do" request as a Spring MVC controller. It reads the navigation status
 * stored on the request, resolves the page service, runs link and validation actions, and enforces
 * the secure-protocol rule. It then either sends an auto-redirect to the page's last URL or
 * computes the page and forwards to its JSP view. The request context, session context and
 * navigation status are shared state that each step reads and updates. Every computePage call is
 * wrapped in a ThreadLocalContext pushService/popService pair, and a master page pointing
 * elsewhere makes the method call itself again with a new logic path.
 */
package com.cyderex.web.mvc.controllers;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.RequestContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.page.MultiPageManagerService;
import com.cyderex.rtx.page.PageService;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.session.CookiesHelper;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The Page controller.
 *
 */
@Controller
public class PageController extends AbstractPageBasedController {

  /**
   * Execute page.
   *
   * @param request the request
   * @param response the response
   * @return the object
   * @throws Exception the exception
   */
  @RequestMapping("*.page.do")
  public final Object execute(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
    WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();
    // The logic path is the page id; it selects the page service, is logged and builds the view
    // path at the end.
    String pageId = status.getLogicPath();

    logDebug("================== Entering Page - PageID: " + pageId + " ==================");

    RequestContext requestContext = context.getRequestContext();
    SessionContext sessionContext = context.getSessionContext();

    RTXManager rtx = getRTXManager();
    PageService pageService = rtx.getPageService(pageId);
    // The master page service may be null, which is why redirect parameter names from it are only
    // merged when it is present.
    PageService mpService = pageService.getMasterPageService(status.getModuleContext());

    String linkId = status.getLinkId();
    FormBean formBean = locatePageFormBean(context);
    // These three request-context entries let the page actions and page computation that run later
    // find the current page, its form bean and the restore flag.
    requestContext.set("com.cyderex.rtx.RESTORE_CONTEXT", status.isRestoreContext());
    requestContext.set("com.cyderex.rtx.PAGE_SERVICE", pageService);
    requestContext.set("com.cyderex.rtx.PAGE_FORM_BEAN", formBean);

    // The link id "validation-failed" marks a return after a failed validation; the link that was
    // being validated is carried forward from a request attribute or parameter.
    boolean validationFailed = "validation-failed".equals(linkId);
    if (validationFailed) {
      String validatedLinkId =
          getRequestAttributeOrParameter(request, "com.cyderex.rtx.VALIDATED_LINK_ID_KEY");
      if (!StringUtils.isBlank(validatedLinkId)) {
        requestContext.set("com.cyderex.rtx.VALIDATED_LINK_ID_KEY", validatedLinkId);
      }
      NavigationActions.handleValidationFailedPageActions(context, rtx);
    } else {
      // Removing the key on ordinary links keeps a value left over from an earlier validation
      // failure from being reused.
      requestContext.remove("com.cyderex.rtx.VALIDATED_LINK_ID_KEY");
    }

    // && binds tighter than ||, so the page is secure if the page itself is secure or its module
    // context exists and is secure.
    boolean secure = pageService.isSecure() || status.getModuleContext() != null && status.getModuleContext().isSecure();
    // Only plain HTTP requests that are neither auto-redirect legs nor form posts reach the
    // switch-or-fail branch; any other case falls through and records the secure flag.
    if (secure && (!Requests.isSecure(request) && !status.isAutoRedirectRequired() && !status.isFormPost())) {
      if(rtx.getConfiguration().getBooleanProperty("secure.protocol.switch.enabled")) {
        UriBuilder uriBuilder = UriBuilderFactory.newSecureRedirectUriBuilder(request, rtx);
        return Route.clientRedirectTo(uriBuilder.build(), request).build();
      } else {
        throw new WebSecurityException("Unable to access the secure page '"
            + pageId + "' with an unsecure HTTP request");
      }
    } else {
      requestContext.set("com.cyderex.rtx.USE_SECURE_SCHEMA", secure);
    }

    NavigationActions.handleSubContextChanges(context, rtx);
    // PAGE_REPLACED is set just before the master-page recursion below, so the recursive call
    // skips page actions and final-page handling and the link's actions are not run twice.
    if (!Boolean.TRUE.equals(requestContext.get("com.cyderex.rtx.PAGE_REPLACED"))) {
      NavigationActions.handlePageActions(linkId, null, context, rtx);
      status.setMultiPageState(NavigationActions.handleReachingFinalPage(pageService, context, rtx));
    }
    if(pageService.isMasterPageService()) {
      ScopedId actualTargetRef = status.getActualPageTargetRef();
      // Recursion stops once the target reference is absent or names the current page; the new
      // logic path and optional module context are written to the status before re-entering.
      if(actualTargetRef != null && !actualTargetRef.getId().equals(pageId)) {
        // the master page points to another page: execute that one instead
        requestContext.set("com.cyderex.rtx.PAGE_REPLACED", Boolean.TRUE);
        String targetPageId = actualTargetRef.getId();
        if(actualTargetRef.getModuleContextId() != null) {
          ModuleContext targetModuleContext = ModuleContext.provideNew(actualTargetRef.getModuleContextId(), rtx);
          status.setModuleContext(targetModuleContext);
        }
        status.setLogicPath(targetPageId);
        ThreadLocalContext.popService();
        return execute(request, response);
      }
    }

    boolean useSelectiveRefresh;
    boolean useAjaxResponse;
    // A link id ending in ".redirect" is the second leg of an auto-redirect (the suffix is
    // appended after the redirect computation below), so it never triggers another redirect and
    // uses no AJAX response.
    if (!StringUtils.endsWith(linkId, ".redirect")) {
      MultiPageManagerService.MultiPageState multiPageState = status.getMultiPageState();
      String initialStartPageId = status.getStartPageId();
      boolean brokenChain = status.isBrokenChain();
      boolean asyncFlag = "true".equals(getRequestAttributeOrParameter(request, "async"));
      boolean ajaxFlag = status.isAjax();
      boolean ajaxRefreshFlag = status.isAjaxRefresh();
      boolean boxedFlag = Requests.isBoxedRequest(context, request, rtx);
      boolean startPageChanged = context.getBoolean("com.cyderex.rtx.RTXConstants.START_PAGE_CHANGED_KEY", Scope.REQUEST);
      // A client intra-page request stays on the start page, with that start page unchanged or at
      // least one multi-page closed.
      boolean clientIntraPage = pageId.equals(initialStartPageId)
              && (!startPageChanged || !multiPageState.getClosedPages().isEmpty());
      useSelectiveRefresh = ajaxFlag && ajaxRefreshFlag &&
              clientIntraPage && !brokenChain;
      status.setAjaxRefresh(useSelectiveRefresh);
      useAjaxResponse = ajaxFlag;
      if (boxedFlag && requestContext.getBoolean("boxed")) {
        // Left padding guarantees six characters to cut; for example a time of 12345678 ms gives
        // the name "app345678".
        String timestamp = StringUtils.leftPad(Long.toString(System.currentTimeMillis()), 6, '0');
        String appName = "app" + timestamp.substring(timestamp.length() - 6, timestamp.length());
        requestContext.set("boxed", appName);
      }
      // Redirect when the status already requires it or on an AJAX request that is not a
      // validation failure, but never for async requests, selective refreshes or a non-zero
      // reached page depth.
      boolean autoRedirectRequired = ((status.isAutoRedirectRequired() || (ajaxFlag && !validationFailed))
          && !asyncFlag && !useSelectiveRefresh
          && multiPageState.getReachedPageDepth() == 0);
      status.setAutoRedirectRequired(autoRedirectRequired);
    } else {
      useAjaxResponse = useSelectiveRefresh = false;
      status.setAutoRedirectRequired(false);
    }

    // After normalization "async" is either Boolean.TRUE or absent from the request context.
    normalizeSpecialContextParameters(requestContext);
    // The session context is updated with false here, before any page computation, and with true
    // after it.
    updateSessionContext(context, false, request, response);

    if(status.isAutoRedirectRequired()) {
      requestContext.set("REFRESH_FORM_BEAN_MODE", Boolean.TRUE);
      // The finally block clears the refresh flag and pops the service even if computePage throws,
      // so a failure cannot leave the thread-local stack unbalanced.
      try {
        ThreadLocalContext.pushService(pageId);
        pageService.computePage(context);
        status.setLinkId(status.getLinkId() + ".redirect");
      } finally {
        requestContext.remove("REFRESH_FORM_BEAN_MODE");
        ThreadLocalContext.popService();
      }
    }

    // Parameter names from the master page service are added into this set, so the merged set
    // decides which parameters appear in the last URL.
    Set<String> redirectParamNames = computeRedirectParameterNames(linkId, pageService, rtx);
    if(mpService != null) {
      redirectParamNames.addAll(computeRedirectParameterNames(linkId, mpService, rtx));
    }
    String lastUrl = computeLastURL(redirectParamNames, status.isAutoRedirectRequired() && useAjaxResponse, request, context);
    status.setLastUrl(lastUrl);

    if(formBean != null) {
      formBean.setLastURL(lastUrl);
      formBean.getFormContext().set("mc", status.getModuleContext());
      formBean.getFormContext().set("com.cyderex.rtx.PAGE", pageId);
      formBean.getFormContext().set(WebConstants.SESSION_CONTEXT_KEY.getName(), context.getScopedContext(Scope.SESSION));
    }

    if (status.isAutoRedirectRequired()) {
      // With the default limit of 2045, a 3000-character URL has its query string after the last
      // '?' stored in the session under linkId + ".redirect" and is rebuilt without parameters; a
      // short URL clears any stale entry.
      if (lastUrl.length() > rtx.getConfiguration().getIntProperty("redirectURLMaxLength", 2045)) {
        // URL too long: keep its query string in the session instead
        sessionContext.set(linkId + ".redirect", StringUtils.substringAfterLast(lastUrl, "?"));
        Set<String> lastURLParams = Collections.emptySet();
        lastUrl = computeLastURL(lastURLParams, useAjaxResponse, request, context);
      } else {
        sessionContext.remove(linkId + ".redirect");
      }
      if (formBean != null) {
        formBean.setLastURL(lastUrl);
      }
      logDebug("Redirecting to: " + lastUrl);
      // AJAX requests get a client-side redirect; other requests get an ordinary redirect
      // response.
      if (useAjaxResponse) {
        return Route.clientRedirectTo(lastUrl, request).build();
      } else {
        return Route.redirectTo(lastUrl).build();
      }
    }

    // When ChainHelper does not see the request as a redirect, the response redirects to the
    // stored last URL and no page is computed.
    if (!ChainHelper.isRedirect(request)) {
      return ChainHelper.redirect(response, request, status.getLastUrl());
    }

    // The working copy snapshots the request context before computation so it can be restored if
    // the role parameter changes.
    RequestContext tempRequestContext = requestContext.createWorkingCopy();
    String groupCtxParamValue = sessionContext.getString("RoleCtxParam");
    try {
      ThreadLocalContext.pushService(pageId);
      pageService.computePage(context);
    } finally {
      ThreadLocalContext.popService();
    }

    String newGroupCtxParamValue = sessionContext.getString("RoleCtxParam");
    // The page is recomputed when RoleCtxParam changes, except from null to "0": null to "2"
    // recomputes, "1" to "0" recomputes, null to "0" does not.
    if (!ObjectUtils.equals(newGroupCtxParamValue, groupCtxParamValue)
      && (groupCtxParamValue != null || !"0".equals(newGroupCtxParamValue)))
    {
      try {
        context.getRequestContext().restore(tempRequestContext);
        logDebug("Group changed: recomputing the page");
        // The role-changed flag exists only while the page is recomputed and is removed in the
        // finally block.
        context.set("com.cyderex.rtx.CURRENT_ROLE_CHANGED", Boolean.TRUE, Scope.REQUEST);
        ThreadLocalContext.pushService(pageId);
        pageService.computePage(context);
      } finally {
        context.remove("com.cyderex.rtx.CURRENT_ROLE_CHANGED");
        ThreadLocalContext.popService();
      }
    }
    updateSessionContext(context, true, request, response);

    localize(formBean, request, response, context);
    CookiesHelper.setCallbackCookie(request, response);

    // Boxed requests are rendered with absolute URLs.
    if (Requests.isBoxedRequest(context, request, rtx)) {
      status.setUseAbsoluteUrl(true);
    }

    // For example, page "cart" with module suffix "_m" and selective refresh gives "/cart_m_ajax",
    // and the content JSP "/cart_m_ajax.jsp".
    String viewPath = "/" + pageId;
    if(status.getModuleContext() != null) {
      viewPath += status.getModuleContext().getJspPageContextSuffix();
    }
    if(useSelectiveRefresh) {
      viewPath += "_ajax";
    }
    request.setAttribute("com.cyderex.web.mvc.PAGE_CONTENT_JSP_KEY", viewPath + ".jsp");

    // AJAX responses forward to the shared "/_response_ajax" view, which receives the page JSP
    // through the request attribute set above.
    String path = useAjaxResponse ? "/_response_ajax" : viewPath;
    logDebug("Page Forward: " + path);
    logDebug("================== Leaving Page ==================");
    return Route.toView(path).build();
  }

  private void normalizeSpecialContextParameters(ScopedContext requestContext) {
    normalizeBooleanParameter(requestContext, "async");
  }

  private void normalizeBooleanParameter(ScopedContext scopedContext, String key) {
    Object value = scopedContext.get(key);
    // The comparison is case-sensitive, so only the string "true" or Boolean.TRUE is kept; "TRUE",
    // null or anything else removes the key.
    if("true".equals(value) || Boolean.TRUE.equals(value)) {
      scopedContext.set(key, Boolean.TRUE);
    } else {
      scopedContext.remove(key);
    }
  }

  /**
   * Locate page form bean.
   *
   * @param request the request
   * @param response the response
   * @return the form bean
   * @throws Exception the exception
   */
  @ModelAttribute("command")
  public FormBean locatePageFormBean(HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    // Exposes the same form bean that execute locates as the "command" model attribute for the
    // view.
    return locatePageFormBean(WebConstants.NAVIGATION_CONTEXT_KEY.get(request));
  }
}
