/*
 * Works on one request's form: it copies link-computed parameters into request scope, localizes
 * the fields of every form-based component of a page and its master page, and finds which form
 * components a submitted link carries. The instance methods share the form bean, navigation
 * context and RTXManager given at construction. The log helpers prefix each message with the
 * request path in brackets. The static method uses none of this state.
 */
package com.cyderex.web.mvc.form;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.log.LogUtils;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.components.DynamicFormAwareService;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.links.LinkInfo;
import com.cyderex.rtx.links.LinkService;
import com.cyderex.rtx.page.PageService;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.exceptions.WebException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public class FormHelper {
  private static final Log LOG = LogFactory.getLog(FormHelper.class);
  private final WebNavigationContext context;
  private final FormBean formBean;
  private final RTXManager rtx;

  public FormHelper(FormBean formBean, WebNavigationContext context, RTXManager rtx) {
    this.formBean = formBean;
    this.context = context;
    this.rtx = rtx;
  }

  /**
   * Each entry computed by the link is set in request scope under its key's string form. A null
   * key becomes the empty string.
   */
  public void propagateFormParameters(LinkInfo linkInfo, String linkId) {
    logDebug("Extracting form parameters to feed the target of the link '" + linkId + "'");
    Map<?, ?> targetParams = linkInfo.computeFormParameters(formBean, context);
    for (Iterator<?> iterator = targetParams.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
      context.set(ObjectUtils.toString(entry.getKey()), entry.getValue(), Scope.REQUEST);
    }
    
    // The second pass over the parameters runs only with trace logging on, so values are rendered
    // only when they will be logged.
    if(LOG.isTraceEnabled()) {
      for (Iterator<?> iterator = targetParams.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
        logTrace(entry.getKey()+"="+LogUtils.toLoggableMessage(entry.getValue(), 300));
      }
    }
  }

  /**
   * Page components are localized first. Then come those of the master page, if the page has one
   * in the current module context. Each call works on the shared formBean.
   */
  public void localize(Locale locale, String pageId) throws RTXException {
    PageService ps = rtx.getPageService(pageId);
    for (Iterator<?> iter = ps.getFormBasedViewComponents().iterator(); iter.hasNext();) {
      FormAwareService service = (FormAwareService) iter.next();
      service.localizeFields(formBean, locale, context);
    }
    ModuleContext moduleContext = context.getStatus().getModuleContext();
    PageService mps = ps.getMasterPageService(moduleContext);
    if(mps != null) {
      for (Iterator<?> iter = mps.getFormBasedViewComponents().iterator(); iter.hasNext();) {
        FormAwareService service = (FormAwareService) iter.next();
        service.localizeFields(formBean, locale, context);
      }
    }
  }

  /**
   * Checking the level first avoids building the prefixed message when it would be dropped.
   */
  protected void logDebug(String message) {
    if(LOG.isDebugEnabled()){
      LOG.debug(new StringBuilder()
        .append('[').append(context.getStatus().getRequestPath()).append(']')
        .append(message).toString());
    }
  }
  
  protected void logTrace(String message) {
    if(LOG.isTraceEnabled()){
      LOG.trace(new StringBuilder()
        .append('[').append(context.getStatus().getRequestPath()).append(']')
        .append(message).toString());
    }
  }
  
  protected void logError(String message, Throwable throwable) {
    if(LOG.isErrorEnabled()){
      LOG.error(new StringBuilder()
        .append('[').append(context.getStatus().getRequestPath()).append(']')
        .append(message).toString(), throwable);
    }
  }

  /**
   * A component counts as submitted when it is a FormAwareService that is either not a
   * DynamicFormAwareService or one whose isFormBased returns true. The link's own source is tested
   * first. When the link targets an OperationService, the source of each secondary incoming link
   * of that operation is tested too, but only if that link starts on pageId or on its master page.
   */
  public static Set<FormAwareService> getSubmittedFormBasedViewComponents(String pageId, 
      String linkId, ModuleContext moduleContext, RTXManager rtx) throws WebException {
    try {
      Set<FormAwareService> components = new HashSet<FormAwareService>();
      // adds the source of this link
      LinkService linkService = rtx.getLinkService(linkId);
      LinkInfo linkInfo = linkService.getLinkInfo();
      Service sourceService = rtx.getService(linkInfo.getSourceId());
      if (sourceService instanceof FormAwareService) {
        if (sourceService instanceof DynamicFormAwareService &&
            ((DynamicFormAwareService) sourceService).isFormBased()) {
          components.add((FormAwareService) sourceService);
        } else if (!(sourceService instanceof DynamicFormAwareService)) {
          components.add((FormAwareService) sourceService);
        }
      }

      // if the target of this link is an operation...
      String targetId = linkInfo.getTargetId();
      Service targetService = rtx.getService(targetId);
      if (targetService instanceof OperationService) {
        PageService pageService = rtx.getPageService(pageId);
        PageService mpService = pageService.getMasterPageService(moduleContext);
        // mPageId is null without a master page. equals(null) is then false, so only pageId can
        // match.
        String mPageId = mpService != null ? mpService.getId() : null;
        List<String> secondaryLinkIds = targetService.getAdapter(OperationDecoratorService.class)
            .getSecondaryIncomingLinkIds();
        for (String secondaryLinkId : secondaryLinkIds) {
          LinkInfo secondaryLinkInfo = rtx.getLinkService(secondaryLinkId).getLinkInfo();
          // check if the source page of this secondary link is related to
          // the 'pageId'...
          String linkSourcePage = secondaryLinkInfo.getSourcePage();
          if(linkSourcePage != null && (
              linkSourcePage.equals(pageId) || linkSourcePage.equals(mPageId))) {
            // add its source component to the set of submitting components...
            sourceService = rtx.getService(secondaryLinkInfo.getSourceId());
            if(sourceService instanceof FormAwareService) {
              if(sourceService instanceof DynamicFormAwareService &&
                  ((DynamicFormAwareService)sourceService).isFormBased()) {
                components.add((FormAwareService) sourceService);
              } else if (!(sourceService instanceof DynamicFormAwareService)) {
                components.add((FormAwareService) sourceService);
              }
            }
          }
        }
      }

      // The result is read-only. Any exception raised while resolving links, services or pages is
      // rethrown as a WebException naming the link.
      return Collections.unmodifiableSet(components);
    } catch (Exception e) {
      throw new WebException("Unable to compute submitted page form-components for flow "+
          linkId, e);
    }
  }
}
