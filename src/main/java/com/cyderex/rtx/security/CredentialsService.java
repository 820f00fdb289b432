package com.cyderex.rtx.security;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;

/**
 * Logs in the user that a single sign-on front end, or the container, has authenticated.
 */
public interface CredentialsService {

    /**
     * Logs in the authenticated user of the request.
     * @param context the navigation context
     * @param rtx the runtime manager
     * @return the user and group oids, or null when the request carries no user
     * @throws PermissionException if the user may not log in
     * @throws RTXException if the login fails
     */
    ImmutablePair<String, String> getCredentials(NavigationContext context, RTXManager rtx)
            throws PermissionException, RTXException;
}
