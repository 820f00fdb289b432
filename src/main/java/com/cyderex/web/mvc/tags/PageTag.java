/*
 * Prepares the JSP page context for one page before its body is rendered. It stores the page id
 * and sends no-cache headers for protected pages. It then publishes page attributes: the absolute
 * base URI, the multi-page window name, request-scope and session-scope values, the locale and its
 * format patterns, a caching signer, a URL encoder, conditions and variables. When a session
 * exists and a form bean is found, it rebuilds that bean's form context and exposes the bean under
 * page-based names. Later writes with the same key overwrite earlier ones, so the order of the
 * steps decides which value wins.
 */
package com.cyderex.web.mvc.tags;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.localization.LocalizationService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.page.MultiPageManagerService;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.security.CachedSignerDecorator;
import com.cyderex.rtx.security.Signer;
import com.cyderex.rtx.validation.FormValidationSupport;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.form.FormBeanFactory;
import com.cyderex.web.mvc.resource.Headers;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.uri.FastURLEncoder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.KeyValue;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.StringUtils;

public class PageTag
    extends TagSupport {
  private static final long serialVersionUID = 1L;
  /**
   * Accepts one or more ASCII letters or digits only; e.g. "myApp2" passes, while "my-app" or "a
   * b" fails.
   */
  private static final Pattern CLIENT_APP_NAME_PATTERN = Pattern.compile(
    "^[A-Za-z0-9]+$");

  /**
   * Page id taken from the tag attribute; used as the attribute-name prefix, as the page-service
   * lookup name and as the "com.cyderex.rtx.PAGE" form value; cleared by release.
   */
  private String page;

  public void setPage(String page) {
    this.page = page;
  }

  /**
   * Does all setup before the body and returns EVAL_BODY_INCLUDE, so the body renders with these
   * attributes in place. Expects a navigation context on the request and a runtime manager in the
   * servlet context; without them the first dereference throws.
   */
  public int doStartTag() throws JspException {
    WebConstants.PAGE_ID_KEY.set(pageContext, page);
    ServletContext servletContext = pageContext.getServletContext();
    ServletRequest request = pageContext.getRequest();
    WebNavigationContext context =
      WebConstants.NAVIGATION_CONTEXT_KEY.get(
        pageContext.getRequest());
    WebNavigationStatus status = context.getStatus();
    RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);

    // Runs before anything is written, since headers can only change while the response is
    // uncommitted; its failures are ignored.
    setCacheHeaders();

    try {
      // The attribute name is the tag's id, or "wrBaseURI" when the id is null or empty.
      String id = StringUtils.defaultIfEmpty(
        getId(), "wrBaseURI");
      final String baseURI = UriBuilderFactory.newUriBuilder(
          (HttpServletRequest) request, rtx)
        .setPath("/")
        .setAbsolute(true)
        .build();
      addToPageContext(id,
        baseURI.endsWith("/") ? baseURI : (baseURI + '/'));
    } catch (Exception e) {
      throw new JspException("Unable to compute base URI", e);
    }

    MultiPageManagerService.MultiPageState multiPageState =
        WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus().
          getMultiPageState();

    // Only multi-page navigation has a state; otherwise no window name attribute is set.
    if (multiPageState != null) {
      addToPageContext("wrCurrentWindowName",
        multiPageState.getReachedPage().toString());
    }

    ScopedContext requestContext =
      context.getScopedContext(Scope.REQUEST);
    // Request-scope values are copied first, so the fixed names set below (mc, wrAjax,
    // wrAjaxCalling, wrBoxed) replace any request value under the same key.
    if (requestContext != null) {
      Iterator<?> i =
        requestContext.toMap().entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
        Object key = entry.getKey();
        Object value = entry.getValue();
        addToPageContext(key, value);
      }
      ModuleContext moduleContext = status.getModuleContext();
      addToPageContext("mc", moduleContext);
      addToPageContext("wrAjax",
        Boolean.valueOf(status.isAjax()));
      // Without a module context wrAjaxCalling is false, so pages can test it without a null
      // check.
      if (moduleContext != null) {
        addToPageContext("wrAjaxCalling",
          Boolean.valueOf(moduleContext.isAjax()));
      } else {
        addToPageContext("wrAjaxCalling", Boolean.FALSE);
      }
      String boxedAppName = requestContext.getString("boxed");
      if (!StringUtils.isEmpty(boxedAppName)) {
        // A non-empty "boxed" name that fails the pattern stops rendering instead of being written
        // into the page.
        if (!CLIENT_APP_NAME_PATTERN.matcher(boxedAppName).matches()) {
          throw new JspException("Invalid client application name");
        }
        addToPageContext("wrBoxed",
          Boolean.TRUE);
        addToPageContext("wrClientAppName", boxedAppName);
      } else {
        addToPageContext("wrBoxed",
          Boolean.FALSE);
      }
    }

    SessionContext sessionContext = context.getSessionContext();
    if (sessionContext != null) {
      // The copy holds the session context's monitor, so code that synchronizes on the same object
      // cannot change it mid-copy; session entries come after request ones and win on equal keys.
      synchronized (sessionContext) {
        Iterator<?> i =
          sessionContext.toMap().entrySet().iterator();
        while (i.hasNext()) {
          Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
          Object key = entry.getKey();
          Object value = entry.getValue();
          addToPageContext(key, value);
        }
      }
    }

    // Sets both JSTL fmt locale attributes at page scope, so fmt tags in the body use this locale.
    Locale locale = WebConstants.LOCALE_KEY.get(context);
    if (locale != null) {
      WebConstants.PAGE_LOCALE_KEY.set(pageContext, locale);
      addToPageContext("javax.servlet.jsp.jstl.fmt.locale.page", locale);
      addToPageContext("javax.servlet.jsp.jstl.fmt.locale", locale);
      LocalizationService i18NService = getLocalizationService();
      // Each pattern is published as "<typeId>Pattern"; a sub-type id is also published under its
      // type name, falling back to the id. For example, id "x" named "date" gives both "xPattern"
      // and "datePattern".
      Iterator<?> i =
        i18NService.getLocalePatterns(locale).entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
        String typeId = entry.getKey().toString();
        addToPageContext(typeId + "Pattern", entry.getValue());
        if (i18NService.getSubTypeIds().contains(typeId)) {
          addToPageContext(StringUtils.defaultIfEmpty(
            i18NService.getTypeName(typeId), typeId) + "Pattern", entry.getValue());
        }
      }
    }
    Signer signer = Requests.getSigner((HttpServletRequest) request,
      getModelService().getNavigationSecurityConfig());
    // A new map is given to the decorator each time the tag starts, so its map is never shared
    // between renderings.
    if (signer != null) {
      WebConstants.SIGNER_KEY.set(pageContext,
        new CachedSignerDecorator(
          new HashMap<Object, Object>(), signer));
    }
    URLCodec urlCodec = WebConstants.URL_CODEC_KEY.get(servletContext);
    WebConstants.FAST_URL_ENCODER_KEY.set(pageContext,
      new FastURLEncoder(urlCodec));
    // Condition values wrapped in KeyValue are unwrapped to their value before being published.
    if (requestContext != null) {
      @SuppressWarnings("unchecked")
      Map<Object, Object> conditions = (Map<Object, Object>) requestContext.get("com.cyderex.rtx.CONDITIONS");
      if (conditions != null) {
        Iterator<Map.Entry<Object, Object>> iter = conditions.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<Object, Object> entry = iter.next();
          Object value = entry.getValue();
          if (value instanceof KeyValue) {
              value = ((KeyValue) value).getValue();
          }
          addToPageContext(entry.getKey(), value);
        }
      }
      PageService pageService = getPageService();
      // When no page service exists under the page id, there are no alternative ids.
      Set<?> alternativeIds = (pageService != null) ? pageService.getAlternativeIds() : SetUtils.EMPTY_SET;
      // Each alternative id names a page attribute; that attribute's current value becomes a
      // condition key mapped to TRUE. A new map is made only when the request had none, so the
      // form context below still receives these entries; otherwise they are added to the request's
      // own map.
      if (!alternativeIds.isEmpty()) {
        if (conditions == null) {
          conditions = new HashMap<Object, Object>();
        }
        for (Iterator<?> iter = alternativeIds.iterator(); iter.hasNext();) {
          conditions.put(pageContext.getAttribute((String) iter.next()), Boolean.TRUE);
        }
      }
      @SuppressWarnings("unchecked")
      final Map<Object, Object> variables = (Map<Object, Object>) requestContext.get("com.cyderex.rtx.VARIABLES");
      // Variables are copied after conditions, so a variable overrides a condition published under
      // the same key.
      if (variables != null) {
        Iterator<Map.Entry<Object, Object>> iter = variables.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<Object, Object> entry = iter.next();
          addToPageContext(entry.getKey(), entry.getValue());
        }
      }
      // Form handling needs an existing session; the bean is read from the session context with a
      // key that the factory derives from the navigation context.
      if (pageContext.getSession() != null) {
        FormBeanFactory formBeanFactory =
          WebConstants.FORMBEAN_FACTORY.get(servletContext);
        FormBean formBean = formBeanFactory
            .getFormBeanKey(context).get(sessionContext);
        if (formBean != null) {
          ScopedContext formContext =
            formBean.getFormContext();
          // Cleared first so values from an earlier rendering do not carry over; then module
          // context, page id, session scope and conditions are set in that order.
          formContext.clear();
          formContext.set("mc",
            status.getModuleContext());
          formContext.set("com.cyderex.rtx.PAGE", page);
          formContext.set(WebConstants.SESSION_CONTEXT_KEY.getName(),
            context.getScopedContext(Scope.SESSION));
          if (conditions != null) {
            Iterator<Map.Entry<Object, Object>> iterator = conditions.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, Object> entry = iterator.next();
                formContext.set(entry.getKey(), entry.getValue());
            }
          }
          try {
            // For each form-aware component with validation support, copies just those of its
            // input parameter names present in request scope; names that are absent stay unset
            // after the clear.
            for (FormAwareService service: (pageService != null) ? pageService.getFormBasedViewComponents() : Collections.<FormAwareService>emptyList()) {
              FormValidationSupport vs = service.getAdapter(FormValidationSupport.class);
              if (vs != null) {
                 for (Iterator<?> i = vs.getInputParameterNames().iterator(); i.hasNext();) {
                   String key = (String) i.next();
                   if (requestContext.containsKey(key)) {
                     formContext.set(key, requestContext.get(key));
                   }
                 }
              }
            }
          } catch (RTXException e) {
            throw new JspException("Unable to compute the form context", e);
          }
          // Exposed as "<page>FormBean" and, when the module context has a "_" value, also under
          // that suffix: page "order" with "_" = "2" gives "orderFormBean" and "order_2FormBean".
          pageContext.setAttribute(
            page + "FormBean", formBean);
          if (status.getModuleContext() != null) {
            String suffix =
              status.getModuleContext().getContextValue("_");
            if (suffix != null) {
              pageContext.setAttribute(
                page + '_' + suffix + "FormBean",
                formBean);
            }
          }
          try {
            String contextPath = ((HttpServletRequest) request).getContextPath();
            // A root path "/" becomes "", and any other path gets a trailing slash: "/shop"
            // becomes "/shop/", and an empty path becomes "/".
            contextPath = "/".equals(contextPath) ? "" : (contextPath + '/');
            addToPageContext("wrFormContextPath", contextPath);
          } catch (Exception e) {
            throw new JspException("Unable to compute form context path", e);
          }
        }
      }
    }
    // store the session context back into the session
    HttpSession session = pageContext.getSession();
    // Writes the session's existing session context back under the same key; nothing happens when
    // either the session or the attribute is absent.
    if (session != null) {
        SessionContext sessionCtx = WebConstants.SESSION_CONTEXT_KEY.get(session);
        if (sessionCtx != null) {
          WebConstants.SESSION_CONTEXT_KEY.set(session, sessionCtx);
        }
    }
    return EVAL_BODY_INCLUDE;
  }

  public int doEndTag() throws JspException {
    return EVAL_PAGE;
  }

  /**
   * Clears page so a pooled tag instance does not keep the previous page id.
   */
  @Override
  public void release() {
    this.page = null;
    super.release();
  }

  private LocalizationService getLocalizationService() throws JspException {
    try {
      return WebConstants.RTX_KEY.get(
        pageContext.getServletContext()).getLocalizationService();
    } catch (RTXException e) {
      throw new JspException(e);
    }
  }

  private ModelService getModelService() throws JspException {
    try {
      return WebConstants.RTX_KEY.get(
        pageContext.getServletContext()).getModelService();
    } catch (RTXException e) {
      throw new JspException(e);
    }
  }

  /**
   * Returns null instead of throwing when no service exists under the page id, so every caller
   * checks for null.
   */
  private PageService getPageService() throws JspException {
    try {
      RTXManager rtx = WebConstants.RTX_KEY.get(
        pageContext.getServletContext());

      if (!rtx.serviceExists(page)) {
        return null;
      }

      return rtx.getPageService(page);
    } catch (RTXException e) {
      throw new JspException(e);
    }
  }

  /**
   * Because && binds tighter than ||, no-cache is sent when the page service is protected or the
   * module context is protected. Any Throwable, including a missing navigation context, is
   * ignored, so header problems never stop rendering.
   */
  private void setCacheHeaders() {
    try {
      PageService pageService = getPageService();
      WebNavigationStatus status =
        WebConstants.NAVIGATION_CONTEXT_KEY.
          get(pageContext.getRequest()).getStatus();
      ModuleContext moduleContext = status.getModuleContext();
      if ((pageService != null) && pageService.isProtected() ||
          (moduleContext != null) && moduleContext.isProtected()) {
        Headers.setNoCache(
          (HttpServletResponse) pageContext.getResponse());
      }
    } catch (Throwable e) {
      // Unable to set headers, ignore this exception
    }
  }

  /**
   * Skips null keys and values, so a null never overwrites an existing attribute; keys are turned
   * into names with toString.
   */
  private void addToPageContext(Object key, Object value) {
    if (key != null && value != null) {
      pageContext.setAttribute(key.toString(), value);
    }
  }
}
