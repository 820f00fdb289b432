package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.security.PermissionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * The decorator of an operation: besides its parameters, whether it is protected
 * (<code>protected="true"</code> on its descriptor).
 */
public class OperationDecoratorService extends DecoratorService {

    /**
     * Read once at construction and cached, whereas isSecure and the other attributes are read
     * from the descriptor on every call.
     */
    private final boolean protectedOperation;

    /**
     * Constructor.
     * @param service the operation
     * @param descr its descriptor
     */
    public OperationDecoratorService(Service service, Element descr) {
        super(service, descr);
        // Only the exact string "true" protects the operation; a missing attribute, "TRUE" or
        // "yes" leaves it unprotected.
        this.protectedOperation = "true".equals(descr.attributeValue("protected"));
    }

    /**
     * Returns the site view or area holding the operation.
     * @return the container id, or null
     */
    public String getParentContainerId() {
        return descr.attributeValue("parentContainer");
    }

    /**
     * Returns the links from other pages that also reach the operation
     * (<code>&lt;SecondaryIncomingLink&gt;</code>).
     * @return the link ids
     */
    public List<String> getSecondaryIncomingLinkIds() {
        List<String> ids = new ArrayList<String>();
        // Each child's trimmed text is one link id, kept in document order with duplicates; no
        // such children give an empty list.
        for (Object link : descr.elements("SecondaryIncomingLink")) {
            ids.add(((Element) link).getTextTrim());
        }
        return ids;
    }

    /**
     * Returns the link that a result code follows: the operation's <code>&lt;OutgoingLink
     * code&gt;</code> of that code.
     * @param resultCode the result code
     * @return the link id, or null
     */
    public String getPrimaryOutgoingLink(String resultCode) {
        for (Object link : descr.elements("OutgoingLink")) {
            // A link without a code attribute counts as the "success" link. The first match in
            // document order wins, and a null result code never matches.
            if (((Element) link).attributeValue("code", "success").equals(resultCode)) {
                return ((Element) link).getTextTrim();
            }
        }
        return null;
    }

    /**
     * Prepares the context before the operation runs: each input parameter with a default value
     * (<code>&lt;InputParameter default&gt;</code>) and no value gets it.
     * @param context the navigation context
     */
    public void precomputeContext(NavigationContext context) {
        for (Object parameter : descr.elements("InputParameter")) {
            // Keys are operationId.parameter, e.g. operation "op1" with parameter "page" gives
            // "op1.page".
            String name = getService().getId() + "." + ((Element) parameter).getTextTrim();
            String defaultValue = ((Element) parameter).attributeValue("default");
            // A value already in the request, including one set earlier in the chain, is never
            // overwritten.
            if (defaultValue != null && context.get(name, Scope.REQUEST) == null) {
                context.set(name, defaultValue, Scope.REQUEST);
            }
        }
    }

    /**
     * Puts the outputs of the operation (<code>&lt;Output&gt;</code>) in the request context, as
     * <code>operationId.output</code>, then the target parameters of its outgoing links.
     * @param resultBean the result bean of the operation
     * @param context the navigation context
     * @throws RTXException if an output cannot be read
     */
    public void computeNewContext(Object resultBean, NavigationContext context) throws RTXException {
        for (Object output : descr.elements("Output")) {
            String name = ((Element) output).getTextTrim();
            // With the default context a null property value removes the key rather than storing
            // null.
            context.set(getService().getId() + "." + name, BeanHelper.getBeanProperty(resultBean, name, getService()),
                    Scope.REQUEST);
        }
        // Outputs are set before the links are processed, so bindings that read the context see
        // the new values.
        RTXManager rtx = ((AbstractService) getService()).getManager();
        for (Object link : descr.elements("OutgoingLink")) {
            String linkId = ((Element) link).getTextTrim();
            // Links with no registered service are skipped without error.
            if (rtx.serviceExists(linkId)) {
                Map<String, Object> params = rtx.getLinkService(linkId).computeParameterBindings(null, false, context);
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    // Bindings are written in link order, so a later link overwrites a same-named
                    // parameter of an earlier one.
                    context.set(param.getKey(), param.getValue(), Scope.REQUEST);
                }
            }
        }
    }

    /**
     * Tells whether the operation needs a secure connection.
     * @return the secure flag
     */
    public boolean isSecure() {
        return "true".equals(descr.attributeValue("secure"));
    }

    /**
     * Returns the protected module the operation belongs to.
     * @return the module id, or null
     */
    public String getProtectedModuleId() {
        return descr.attributeValue("protectedModule");
    }

    /**
     * Tells whether only a logged user may run the operation.
     * @return true when protected
     */
    public boolean isProtected() {
        return protectedOperation;
    }

    /**
     * Checks that the navigation's user may run the operation.
     * @param context the navigation context
     * @throws PermissionException if the operation is protected and the user may not reach its module
     */
    public void checkAccessRights(NavigationContext context) throws PermissionException {
        // An unprotected operation is never checked, even when it names a protected module.
        if (protectedOperation) {
            try {
                ((AbstractService) getService()).getManager().getAccessService().checkAccess(getProtectedModuleId(),
                        getService().getId(), context);
            } catch (PermissionException e) {
                // Rethrown unchanged so the caller sees the original denial; only other failures
                // are wrapped below.
                throw e;
            } catch (RTXException e) {
                // A failure of the check itself denies access instead of letting the operation
                // run.
                throw new PermissionException("Unable to check the access to " + getService().getId(), e);
            }
        }
    }
}
