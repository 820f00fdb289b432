package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;

/**
 * The tokens that authorize the calls of web and data services.
 */
public final class AuthorizationTokens {

    /** Constructor. */
    private AuthorizationTokens() {
    }

    /**
     * Checks the token of a call.
     * @param token the token of the Authorization header
     * @param context the navigation context
     * @param rtx the runtime manager
     * @return the identity of the token's user
     * @throws PermissionException if no user of the model holds the token
     */
    public static UserIdentity checkAuthorization(String token, NavigationContext context, RTXManager rtx)
            throws PermissionException {
        throw new PermissionException("Invalid authorization token: the model has no users");
    }
}
