package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;

/**
 * The built-in service (<code>_access</code>) that decides which protected modules a user reaches.
 */
public class AccessService extends AbstractService {

    /**
     * Constructor.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr null for the built-in service
     */
    public AccessService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    /**
     * Returns the group with which a user reaches a protected module: the group of the session.
     * @param userOid the user, or null
     * @param protectedModuleId the protected module, or null
     * @param context the navigation context
     * @return the group oid, empty when the session names none; null when the user may not reach it
     */
    public String getValidGroupOid(String userOid, String protectedModuleId, NavigationContext context) {
        if (userOid == null) {
            return null;
        }
        String group = BeanHelper.asString(context.get("RoleCtxParam", Scope.SESSION));
        return group == null ? "" : group;
    }
}
