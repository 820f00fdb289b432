package com.cyderex.rtx.security;

import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;

/**
 * The modules the session's user may reach, kept in the session context.
 */
public final class AccessibleModules {
    /**
     * Session key of the kept modules; invalidate removes only this key and leaves other session
     * data in place.
     */
    private static final String KEY = "com.cyderex.rtx.security.ACCESSIBLE_MODULES";

    /** Constructor. */
    private AccessibleModules() {
    }

    /**
     * Drops the modules kept for the session, so that they are computed again.
     * @param context the navigation context
     */
    public static void invalidate(NavigationContext context) {
        invalidate(context.getScopedContext(Scope.SESSION));
    }

    /**
     * Drops the modules kept for the session, so that they are computed again.
     * @param sessionContext the session context
     */
    public static void invalidate(ScopedContext sessionContext) {
        // A null session context is skipped, so invalidating with no session does nothing.
        if (sessionContext != null) {
            sessionContext.remove(KEY);
        }
    }
}
