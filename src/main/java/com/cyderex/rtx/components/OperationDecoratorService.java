package com.cyderex.rtx.components;

import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.security.PermissionException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * The decorator of an operation: besides its parameters, whether it is protected
 * (<code>protected="true"</code> on its descriptor).
 */
public class OperationDecoratorService extends DecoratorService {

    private final boolean protectedOperation;

    /**
     * Constructor.
     * @param service the operation
     * @param descr its descriptor
     */
    public OperationDecoratorService(Service service, Element descr) {
        super(service, descr);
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
        for (Object link : descr.elements("SecondaryIncomingLink")) {
            ids.add(((Element) link).getTextTrim());
        }
        return ids;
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
     * @throws PermissionException if the operation is protected and no user is logged in
     */
    public void checkAccessRights(NavigationContext context) throws PermissionException {
        if (protectedOperation && context.get("UserCtxParam", Scope.SESSION) == null) {
            throw new PermissionException("The operation '" + getService().getId() + "' needs a logged user");
        }
    }
}
