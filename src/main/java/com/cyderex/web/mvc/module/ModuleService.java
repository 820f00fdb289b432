/*
 * Wraps a module named in the service descriptor as an operation whose result bean is cached per
 * request. An operation module runs by looking up its action service and executing it inside a
 * context-aware work unit. A module with an input collector works in two passes. On entry it opens
 * a nested module context, pushes a shell and opens a sub-context, then forwards to the collector,
 * or redirects when the collector is in another project. On return it pops that shell, closes the
 * sub-context and hands back the collector's result bean. Access checks apply only to operation
 * modules and defer to the access service when a protected module is involved.
 */
package com.cyderex.web.mvc.module;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.actions.ActionService;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.CachedViewComponentService;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.ContextAwareWork;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.context.Work;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.page.MultiPageManagerService;
import com.cyderex.rtx.security.AccessAware;
import com.cyderex.rtx.security.AccessService;
import com.cyderex.web.mvc.controllers.RedirectController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ModuleService extends AbstractService implements OperationService, CachedViewComponentService, AccessAware {

    private List<String> inputParameters;

    /**
     * Text before the first colon of the module id, so 'proj:mod' gives 'proj'; when set, the
     * collector is reached by a cross-project redirect instead of a plain forward.
     */
    private String moduleProjectId;

    /**
     * Null when the descriptor has no Module child; createResultBean then returns a plain
     * 'success' bean without running anything.
     */
    private String moduleId;

    private String inputCollectorId;

    /**
     * True only when the attribute is exactly "true"; absent or any other value gives false.
     */
    private boolean singleLayout;

    /**
     * Same "true"-only rule; when set, the module id is used as an action service id both for
     * execution and for access checks.
     */
    private boolean operationModule;

    /**
     * Reads the optional Module child; InputCollectorId and InputParameter are read only when
     * Module exists, so without it every field keeps its default.
     */
    public ModuleService(String id, RTXManager rtx, Element descr) throws RTXException {
        super(id, rtx, descr);
        Element module = DescriptorHelper.getChild(descr, "Module", false, this);
        if (module != null) {
            moduleId = module.getText();
            // The index must be above 0, so a leading colon as in ':mod' leaves moduleProjectId
            // null.
            if (moduleId.indexOf(":") > 0) {
                moduleProjectId = StringUtils.substringBefore(moduleId, ":");
            }
            operationModule = "true".equals(module.attributeValue("operation"));
            singleLayout = "true".equals(module.attributeValue("singleLayout"));
            inputCollectorId = DescriptorHelper.getChildValue(descr, "InputCollectorId", false, this);
            inputParameters = DescriptorHelper.getChildValues(descr, "InputParameter", false, this);
        }
    }

    public final String getModuleId() {
        return moduleId;
    }

    public final boolean isSingleLayoutModule() {
        return singleLayout;
    }

    /**
     * Reads one property off the cached or freshly computed result bean, so several output
     * parameters in one request share one module execution.
     */
    public Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException {
        Object resultBean = getResultBean(context);
        return BeanHelper.getBeanProperty(resultBean, outputParamName, this);
    }

    /**
     * Returns the same request-cached bean as getResultBean, so a second call in the same request
     * does not rerun the module unless an operation is in progress.
     */
    @Override
    public Object execute(NavigationContext context) throws RTXException {
        return getResultBean(context);
    }

    /**
     * The cache key is '_' plus the service id in request scope; a cached bean is reused unless
     * the request flag com.cyderex.rtx.IN_OPERATION is set, which forces a new computation that
     * overwrites the entry.
     */
    protected Object getResultBean(NavigationContext context) throws RTXException {
        Object resultBean = context.get('_' + getId(), Scope.REQUEST);
        if (resultBean == null || context.getBoolean("com.cyderex.rtx.IN_OPERATION", Scope.REQUEST)) {
            resultBean = createResultBean(context);
        }
        // Stored even when null, and a null entry makes the next call compute again.
        context.set('_' + getId(), resultBean, Scope.REQUEST);
        return resultBean;
    }

    /**
     * Picks one of three paths. A blank module id gives an immediate success bean, and an
     * operation module executes its action. A module with an input collector either returns the
     * collector's result or starts the collector. A module that is neither returns null.
     */
    public Object createResultBean(final NavigationContext context) throws RTXException {
        if (StringUtils.isBlank(moduleId)) {
            DefaultOperationBean bean = new DefaultOperationBean();
            bean.setResultCode("success");
            return bean;
        }
        final SubContextManagerService subContextManager = (SubContextManagerService) getManager().getService(
                "_subContextManager", SubContextManagerService.class);
        final MultiPageManagerService multiPageManager = (MultiPageManagerService) getManager().getService(
                "_multiPageManager", MultiPageManagerService.class);
        if (operationModule) {
            // The action runs with the work unit's own navigation context, and the input
            // parameters are copied into its request scope first so the action finds them under
            // their bare ids.
            Work<Object> work = new ContextAwareWork<Object>() {

                protected Object doExecute(NavigationContext workContext, RTXManager rtx) throws RTXException {
                    for (String parId : inputParameters) {
                        workContext.set(
                                parId,
                                workContext.get(ModuleService.this.getId() + "." + parId, Scope.REQUEST),
                                Scope.REQUEST);
                    }
                    long t1 = System.currentTimeMillis();
                    // The module id itself is the action service id; the elapsed time is logged
                    // only when info logging is on.
                    ActionService actionService = (ActionService) rtx.getService(moduleId);
                    Object bean = actionService.execute(actionService.getDefaultInputPort(), workContext);
                    if (actionService.getLog().isInfoEnabled()) {
                        actionService.logInfo("[" + actionService.getId() + "] Execution done in " + (System.currentTimeMillis() - t1) + " ms");
                    }
                    return bean;
                }
            };
            return work.execute(context, getManager());
        } else if (inputCollectorId != null) {
            // Returned only when no collector result is found; its result code tells the
            // navigation where to go next.
            DefaultOperationBean bean = new DefaultOperationBean();
            // The collector's result arrives in the request context under '<service
            // id>.RESULT_BEAN'; remove takes it out so it is consumed once.
            ModuleResultBean collectorBean = (ModuleResultBean) context.getRequestContext().remove(getId() + ".RESULT_BEAN");
            // 'orig' holds the id of a session-scoped redirect record when the request comes back
            // from a cross-project redirect.
            String redInfoId = context.getString("orig", Scope.REQUEST);
            if (!StringUtils.isBlank(redInfoId)) {
                RedirectController.RedirectInfo redirectInfo = (RedirectController.RedirectInfo) context.get(redInfoId, Scope.SESSION);
                // The record is honoured only when its target equals '<model id>.<service id>';
                // the original navigation is then restored and the collector result is read from
                // the record's saved parameters.
                if (redirectInfo != null && redirectInfo.getTo().equals(getManager().getModelService().getModelId() + "." + getId())) {
                    try {
                        redirectInfo.restoreOriginNavigation(context);
                    } catch (Exception e) {
                        throw new RTXException("Unable to restore the original request context", e);
                    }
                    collectorBean = (ModuleResultBean) redirectInfo.getParameters().get(getId() + ".RESULT_BEAN");
                    // Coming back through a redirect with no saved result ends the module with
                    // 'success'.
                    if (collectorBean == null) {
                        bean.setResultCode("success");
                        return bean;
                    }
                } else if (redirectInfo == null) {
                    // A stale 'orig' with no record in the session is dropped, while a record
                    // aimed at another target is left alone.
                    context.remove("orig");
                }
            }
            if (collectorBean == null) {
                // Repeats the request-context lookup when neither the first removal nor a redirect
                // record produced a result.
                collectorBean = (ModuleResultBean) context.getRequestContext().remove(getId() + ".RESULT_BEAN");
            }
            ModuleContext moduleContext = context.getStatus().getModuleContext();
            if (collectorBean != null) {
                // A code with a dot after its first character, such as 'ok.next', is first tried
                // as an outgoing link. If it has none, the part before the first dot, 'ok', is
                // tried and becomes the returned code.
                String resultCollectorCode = collectorBean.getResultCollectorCode();
                if (resultCollectorCode != null && resultCollectorCode.indexOf(".") > 0) {
                    OperationDecoratorService decoratorService = getAdapter(OperationDecoratorService.class);
                    String outLink = decoratorService.getPrimaryOutgoingLink(resultCollectorCode);
                    if (outLink == null) {
                        resultCollectorCode = StringUtils.substringBefore(resultCollectorCode, ".");
                        outLink = decoratorService.getPrimaryOutgoingLink(resultCollectorCode);
                    }
                    // The nested module context is unwound only when an outgoing link exists and
                    // the current module context is non-empty.
                    if (outLink != null && moduleContext != null && !moduleContext.isEmpty()) {
                        // For a context value 'a.b.c' the last step is 'c' and the parent context
                        // is built from 'a.b.', since removeEnd strips only the step. With no dot,
                        // substringAfterLast yields an empty string and the parent is built from
                        // an empty value.
                        String lastContextStep = StringUtils.substringAfterLast(moduleContext.getContextValue("."), ".");
                        ModuleContext nextContext = ModuleContext.provideNew(
                                (!StringUtils.isEmpty(lastContextStep)) ? StringUtils.removeEnd(moduleContext.getContextValue("."), lastContextStep) : "",
                                getManager());
                        // Reverses the entry steps below: pops the shell pushed on entry, drops
                        // the last context step and closes this service's sub-context.
                        multiPageManager.popShell(ScopedId.of("shell:" + getId(), nextContext), ScopedId.of(getId()), moduleContext, context);
                        moduleContext.removeLast();
                        subContextManager.closeSubContext(ScopedId.of(getId()), context);
                    }
                }
                // Set even when no link was found, and possibly shortened to the part before the
                // dot.
                collectorBean.setResultCode(resultCollectorCode);
                return collectorBean;
            } else {
                // First pass: a child module context for this service becomes current, and the
                // previous one is kept for comparison.
                ModuleContext previousModuleContext = moduleContext;
                moduleContext = ModuleContext.provideNew(moduleContext, this);
                ((ModifiableNavigationStatus) context.getStatus()).setModuleContext(moduleContext);
                String contextValue = StringUtils.defaultString(moduleContext.getContextValue("."), "");
                String previousContextValue = previousModuleContext != null ? StringUtils.defaultString(previousModuleContext.getContextValue("."), "")
                        : null;
                // When the new context value does not start with the previous one, the new context
                // is not nested under it, so closeAllCompatibleSubContexts is called for
                // ModuleService before going on.
                if (previousContextValue != null && !contextValue.startsWith(previousContextValue)) {
                    subContextManager.closeAllCompatibleSubContexts(ModuleService.class, context);
                }
                // A shell and a sub-context are opened only when the context value changed, which
                // includes the case of no previous context. The shell is scoped to the previous
                // context, matching the parent context rebuilt when popping above.
                if (!contextValue.equals(previousContextValue)) {
                    multiPageManager.pushShell(ScopedId.of("shell:" + getId(), previousModuleContext), context);
                    subContextManager.openSubContext(ScopedId.of(getId()), null, context);
                }
                if (inputParameters != null) {
                    for (String parId : inputParameters) {
                        context.set(parId, context.get(getId() + "." + parId, Scope.REQUEST), Scope.REQUEST);
                    }
                }
                // A project-qualified module id registers a redirect record from '<model
                // id>.<service id>' to '<project>.<collector id>' carrying the input parameters,
                // and returns 'forward.wr_redirect'; any failure is logged and gives 'error'.
                if (!StringUtils.isBlank(moduleProjectId)) {
                    try {
                        Map<String, Object> parameters = new HashMap<String, Object>();
                        for (String parId : inputParameters) {
                            parameters.put(
                                    parId,
                                    context.get(getId() + "." + parId, Scope.REQUEST));
                        }
                        String from = getManager().getModelService().getModelId() + "." + getId();
                        String to = moduleProjectId + "." + inputCollectorId;
                        RedirectController.RedirectInfo redirectInfo = new RedirectController.RedirectInfo(from, to, parameters, context);
                        redirectInfo.register(context);
                        context.remove("so");
                        bean.setResultCode("forward.wr_redirect");
                    } catch (Exception e) {
                        logError("Unable to compute the redirect URL for module '" + moduleId + "'", e);
                        bean.setResultCode("error");
                    }
                } else {
                    // Within the same project the collector is reached by a forward, so a
                    // collector id 'search' gives 'forward.search'.
                    bean.setResultCode("forward." + inputCollectorId);
                }
                return bean;
            }
        }
        return null;
    }

    /**
     * Non-operation modules are always accessible. For an operation module, a check runs when the
     * action is protected or the module context names a protected module, and the action's own
     * protected module id wins over the context's. Access is denied only when the access service
     * finds no valid group for the user id taken from session attribute 'UserCtxParam'.
     */
    @Override
    public boolean isAccessible(NavigationContext context) throws RTXException {
        if (operationModule) {
            ScopedContext sessionContext = context.getSessionContext();
            ModuleContext moduleContext = context.getStatus().getModuleContext();
            ActionService actionService = (ActionService) getManager().getService(moduleId);
            String uid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
            if (actionService.isProtected() || (moduleContext != null && moduleContext.getProtectedModuleId() != null)) {
                String protectedModuleId = actionService.getProtectedModuleId();
                if (protectedModuleId == null && moduleContext != null) {
                    protectedModuleId = moduleContext.getProtectedModuleId();
                }
                AccessService accessService = getManager().getAccessService();
                if (accessService.getValidGroupOid(uid, protectedModuleId, context) == null) {
                    return false;
                }
            }
        }
        return true;
    }

}
