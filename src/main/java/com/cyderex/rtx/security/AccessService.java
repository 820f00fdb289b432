package com.cyderex.rtx.security;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The built-in service (<code>_access</code>) that decides which protected modules a user reaches.
 * A protected module is a site view or area of the model with <code>protected="true"</code>; its
 * <code>roles</code> attribute names the roles that reach it (all logged users when it has none).
 * When the session has no user, the credentials service that the configuration names
 * (property credentialsService) may log the request's user in first: the user it returns, or else
 * the session's user when it has logged one in itself.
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
     * Returns the domain of the ModelElement rows of the module's protected modules: the model id.
     * @return the domain name
     * @throws RTXException if the model is not available
     */
    public String getModelElementDomainName() throws RTXException {
        return getModelService().getModelId();
    }

    /**
     * Returns the group with which a user reaches a protected module.
     * @param userOid the user, or null
     * @param protectedModuleId the protected module, or null for any logged user
     * @param context the navigation context
     * @return the group oid of the session, empty when it names none; null when the user may not reach it
     * @throws RTXException if the user's roles cannot be read
     */
    public String getValidGroupOid(String userOid, String protectedModuleId, NavigationContext context)
            throws RTXException {
        if (userOid == null) {
            // The credentials service is consulted only when the session has no user.
            userOid = loginWithCredentials(context);
        }
        if (userOid == null) {
            return null;
        }
        // A null module skips the role check: any logged user reaches it.
        String roles = protectedModuleId == null ? null : getModelService().getProtectedModuleRoles(protectedModuleId);
        if (!StringUtils.isBlank(roles)) {
            List<String> userRoles = getManager().getAuthenticationService().getRoleNames(userOid);
            // Roles are split on spaces and commas, e.g. "admin, editor" gives admin and editor;
            // sharing one role is enough.
            if (!CollectionUtils.containsAny(userRoles, Arrays.asList(StringUtils.split(roles, " ,")))) {
                return null;
            }
        }
        String group = BeanHelper.asString(context.get("RoleCtxParam", Scope.SESSION));
        // An empty string grants access without a group; only null denies, so callers must test
        // for null, not emptiness.
        return group == null ? "" : group;
    }

    /**
     * Checks that the navigation's user reaches a protected module.
     * @param protectedModuleId the protected module, or null for any logged user
     * @param elementId the page or operation asked for
     * @param context the navigation context
     * @throws PermissionException if the user may not reach it
     * @throws RTXException if the access cannot be decided
     */
    public void checkAccess(String protectedModuleId, String elementId, NavigationContext context) throws RTXException {
        // Any non-null group, even an empty one, grants access.
        if (getValidGroupOid(context.getString("UserCtxParam", Scope.SESSION), protectedModuleId, context) == null) {
            throw new PermissionException("Access denied", elementId, protectedModuleId);
        }
    }

    private String loginWithCredentials(NavigationContext context) throws RTXException {
        String serviceClass = getManager().getConfiguration().getStringProperty("credentialsService");
        if (StringUtils.isBlank(serviceClass)) {
            return null;
        }
        try {
            // A new instance is created on every call, loaded by this class's loader; the class
            // needs a public no-argument constructor.
            CredentialsService service = (CredentialsService) Class.forName(serviceClass, true,
                    AccessService.class.getClassLoader()).newInstance();
            ImmutablePair<String, String> credentials = service.getCredentials(context, getManager());
            // With no credentials returned, the session user is read again, since the service may
            // have logged one in itself.
            return credentials == null ? context.getString("UserCtxParam", Scope.SESSION) : credentials.first;
        } catch (RTXException e) {
            // An RTXException passes through unchanged; other failures, such as an unknown class
            // or a wrong type, are wrapped.
            throw e;
        } catch (Exception e) {
            throw new RTXException("Unable to use the credentials service " + serviceClass, e);
        }
    }
}
