package com.cyderex.web.mvc.module;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.components.CachedViewComponentService;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.links.LinkService;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.security.AccessAware;
import com.cyderex.web.mvc.controllers.RedirectController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A collector configured as element of a module, gathering the module
 * output parameters into a result bean.
 */
public class CollectorService extends AbstractService implements OperationService, CachedViewComponentService, AccessAware {
  /**
   * One "Parameter" element of the descriptor: its text is the context key and its attributes give
   * an alias and a fallback.
   */
  private static class Parameter {
    /**
     * The parameter id.
     */
    public final String id;

    /**
     * The parameter name.
     */
    public final String name;

    /**
     * The parameter value.
     */
    public final String value;

    /**
     * Init the Parameter.
     */
    public Parameter(Element element) {
      id = element.getText();
      // For <Parameter name="city">addr.city</Parameter> the id is "addr.city" and the name is
      // "city"; without @name both are "addr.city".
      name = StringUtils.defaultIfEmpty(element.valueOf("@name"), element.getText());
      // An empty or absent @value becomes null, meaning there is no fallback value.
      value = StringUtils.defaultIfEmpty(element.valueOf("@value"), null);
    }

    /**
     * Get the {@link String} representation of this parameter for debugging
     * purposes.
     */
    @Override
    public String toString() {
      return new StringBuilder(name).append("[id:").append(id).append("][value:").append(value).append("]").toString();
    }
  }

  /**
   * The result bean key holding the collector id.
   */
  public static final String COLLECTOR_ID_PROPERTY = "collectorId";

  /**
   * The parameters to collect.
   */
  private List<Parameter> parameters;

  /**
   * Whether the result jumps back to the calling module instance.
   */
  private boolean jumpToModule;

  /**
   * The collector code returned on success.
   */
  private String resultCode;
  /**
   * The type of the collector (INPUT,FAKE,...)
   */
  private String collectorType;

  /**
   * Init the CollectorService.
   */
  public CollectorService(String id, RTXManager rtx, Element descr) throws RTXException {
    super(id, rtx, descr);

    collectorType = DescriptorHelper.getChildValue(descr, "Type", true, this);
    resultCode = DescriptorHelper.getChildValue(descr, "ResultCode", false, this);
    // A missing or empty ResultCode becomes "success".
    resultCode = StringUtils.defaultIfEmpty(resultCode, "success");
    // Only the exact text "true" enables jumping back; any other value leaves it off.
    jumpToModule = "true".equals(DescriptorHelper.getChildValue(descr, "JumpToModuleInstance", false, this));
    parameters = new ArrayList<Parameter>();
    for (Iterator<?> i = DescriptorHelper.getChildren(descr, "Parameter", false, this).iterator(); i.hasNext();) {
      parameters.add(new Parameter((Element) i.next()));
    }
    // Read-only after construction, since one instance serves every execution.
    parameters = Collections.unmodifiableList(parameters);
  }

  /**
   * Get a property value from the result bean.
   */
  public Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException {
    // Creates and caches the result bean if needed, with the same rules as execute.
    Object resultBean = getResultBean(context);
    return BeanHelper.getBeanProperty(resultBean, outputParamName, this);
  }

  /**
   * Execute the collector, collecting the parameters.
   */
  @Override
  public Object execute(NavigationContext context) throws RTXException {
    return getResultBean(context);
  }

  /**
   * Get the result bean for this collector. If a bean has already been made
   * for this execution in the request scope, then that bean is returned.
   * Otherwise, a new bean is collected and returned.
   */
  protected Object getResultBean(NavigationContext context) throws RTXException {
    // Execution state: if we're in operation, then we will
    // always create a new result bean. Otherwise, we will only create a new
    // result bean if one does not exist.
    if (context.getBoolean("com.cyderex.rtx.IN_OPERATION", Scope.REQUEST)) {
      // No caching here, so each call during an operation collects the values again.
      return createResultBean(context);
    } else {
      // Cached under "_" plus the id, e.g. "_coll1", so repeated calls in one request outside an
      // operation share a bean.
      Object resultBean = context.get(new StringBuilder().append('_').append(getId()).toString(), Scope.REQUEST);
      if (resultBean == null) {
        resultBean = createResultBean(context);
        context.set(new StringBuilder().append('_').append(getId()).toString(), resultBean, Scope.REQUEST);
      }
      return resultBean;
    }
  }

  /**
   * Create the result bean, holding the execution result.
   */
  public Object createResultBean(NavigationContext context) throws RTXException {
    // create the bean
    ModuleResultBean bean = new ModuleResultBean();

    // Let's collect all parameter values from the context.
    for (Iterator<Parameter> i = parameters.iterator(); i.hasNext();) {
      Parameter parameter = i.next();
      Object parameterValue = context.get(parameter.id, Scope.REQUEST);
      // The fallback replaces a null or empty-string value only, never another value.
      if (parameter.value != null && BeanHelper.isNullOrEmptyString(parameterValue)) {
        parameterValue = parameter.value;
      }
      bean.put(parameter.id, parameterValue);
      // The value is stored under both keys; when name equals id the second put simply writes it
      // again.
      bean.put(parameter.name, parameterValue);
      if (getLog().isDebugEnabled()) {
        logDebug(new StringBuilder().append(parameter.toString()).append("=").append(ArrayUtils.toString(BeanHelper.asStringArray(parameterValue))).toString());
      }
    }

    bean.setResultCode(resultCode);
    // Put after the parameters, so a parameter whose id or name is "collectorId" is overwritten
    // here.
    bean.put(COLLECTOR_ID_PROPERTY, getId());

    if (jumpToModule) {
      ModuleContext mc = context.getStatus().getModuleContext();
      // With no module in the context, the jump goes back through the redirect info named by the
      // "orig" request value; if there is none, the bean keeps its plain result code.
      if (mc == null || mc.isEmpty()) {
        String redInfoId = context.getString("orig", Scope.REQUEST);
        if (!StringUtils.isBlank(redInfoId) && context.get(redInfoId, Scope.SESSION) != null) {
          RedirectController.RedirectInfo redirectInfo = (RedirectController.RedirectInfo) context.get(redInfoId, Scope.SESSION);
          // For model id "m1" and collector id "c1" this is "m1.c1".
          String backFrom = new StringBuilder().append(getManager().getModelService().getModelId()).append(".").append(getId()).toString();
          Map<String, Object> parameters = new HashMap<String, Object>();
          // Keyed by the last segment of the origin plus the suffix; an origin of "m1.modA" gives
          // "modA.RESULT_BEAN".
          parameters.put(new StringBuilder().append(StringUtils.substringAfterLast(redirectInfo.getFrom(), ".")).append(ModuleResultBean.RESULT_BEAN_KEY_SUFFIX).toString(), bean);
          redirectInfo.jumpBack(backFrom, parameters);
          RedirectController.RedirectInfo.CONTEXT_KEY.set(context, redirectInfo);
          // The configured code stays readable through the collector code, e.g. "success.c1".
          bean.setResultCode("forward.wr_redirect");
          bean.setResultCollectorCode(resultCode, getId());
        }
      } else {
        // For a last module id "modA" the code is "forward.modA" and the bean is also put in the
        // request as "modA.RESULT_BEAN".
        bean.setResultCode(new StringBuilder("forward.").append(mc.lastId()).toString());
        bean.setResultCollectorCode(resultCode, getId());
        context.set(new StringBuilder().append(mc.lastId()).append(ModuleResultBean.RESULT_BEAN_KEY_SUFFIX).toString(), bean, Scope.REQUEST);
      }
    }
    return bean;
  }

  /**
   * Check operation accessibility.
   */
  @Override
  public boolean isAccessible(NavigationContext context) throws RTXException {
    RTXManager rtx = getManager();

    OperationDecoratorService decoratorService = null;
    ModuleContext moduleContext = context.getStatus().getModuleContext();

    // FAKE and INPUT collectors use their own decorator; others use the one of the last module in
    // the module context.
    if ("FAKE".equals(collectorType) || "INPUT".equals(collectorType)) {
      decoratorService = getAdapter(OperationDecoratorService.class);
    } else if (moduleContext != null && moduleContext.lastId() != null) {
      decoratorService = rtx.getService(moduleContext.lastId()).getAdapter(OperationDecoratorService.class);
    }

    // Without a decorator or an outgoing link for the result code, access is granted.
    if (decoratorService == null)
      return true;

    String linkId = decoratorService.getPrimaryOutgoingLink(resultCode);
    if (linkId == null)
      return true;

    boolean isTargetProtected = false;
    String targetProtectedModuleId = null;

    LinkService linkService = rtx.getLinkService(linkId);
    String targetId = linkService.getLinkInfo().getTargetId();
    Service targetService = rtx.getService(targetId);
    // Targets that are neither pages nor operations count as unprotected.
    if (targetService instanceof PageService) {
      isTargetProtected = rtx.getPageService(targetId).isProtected();
      targetProtectedModuleId = rtx.getPageService(targetId).getProtectedModuleId();
    } else if (targetService instanceof OperationService) {
      OperationDecoratorService targetDecoratorService = rtx.getService(targetId).getAdapter(OperationDecoratorService.class);
      isTargetProtected = targetDecoratorService.isProtected();
      targetProtectedModuleId = targetDecoratorService.getProtectedModuleId();
    }

    if (isTargetProtected) {
      if (targetProtectedModuleId == null && moduleContext != null) {
        // A protected target without its own module id is checked against the module context's
        // protected module.
        targetProtectedModuleId = moduleContext.getProtectedModuleId();
      }
      String userOid = context.getString("UserCtxParam", Scope.SESSION);
      // Access is denied only when no valid group is found for the session user on that module.
      if (rtx.getAccessService().getValidGroupOid(userOid, targetProtectedModuleId, context) == null) {
        return false;
      }
    }

    return true;
  }
}
