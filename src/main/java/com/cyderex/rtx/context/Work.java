package com.cyderex.rtx.context;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

/**
 * A unit of work run in a navigation.
 * @param <T> the result type
 */
public abstract class Work<T> {

    /**
     * Runs the work.
     * @param context the navigation context
     * @param rtx the runtime manager
     * @return the result
     * @throws RTXException if the work fails
     */
    public abstract T execute(NavigationContext context, RTXManager rtx) throws RTXException;
}
