package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

/**
 * A service that tells whether the navigation's user may run it.
 */
public interface AccessAware {

    /**
     * Tells whether the user may run the service.
     * @param context the navigation context
     * @return true when accessible
     * @throws RTXException if the access cannot be decided
     */
    boolean isAccessible(NavigationContext context) throws RTXException;
}
