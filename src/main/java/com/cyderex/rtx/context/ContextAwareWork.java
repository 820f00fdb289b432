package com.cyderex.rtx.context;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

/**
 * A unit of work run in a context of its own: a copy of the request values over the same session,
 * so that what the work sets in the request scope stays inside it.
 * @param <T> the result type
 */
public abstract class ContextAwareWork<T> extends Work<T> {

    @Override
    public T execute(NavigationContext context, RTXManager rtx) throws RTXException {
        // The work shares the caller's status object, so status changes made inside it reach the
        // caller.
        DefaultNavigationContext workContext = new DefaultNavigationContext(context.getStatus(), rtx);
        // Only the request values are copied, so request writes made by the work stay inside it.
        workContext.registerScopedContext(context.getRequestContext().createWorkingCopy());
        for (Scope scope : new Scope[] {Scope.SESSION, Scope.APPLICATION}) {
            // Session and application contexts are shared, not copied; absent ones stay absent,
            // and a form context is never passed on.
            if (context.getScopedContext(scope) != null) {
                workContext.registerScopedContext(context.getScopedContext(scope));
            }
        }
        return doExecute(workContext, rtx);
    }

    /**
     * Does the work.
     * @param workContext the context of the work
     * @param rtx the runtime manager
     * @return the result
     * @throws RTXException if the work fails
     */
    protected abstract T doExecute(NavigationContext workContext, RTXManager rtx) throws RTXException;
}
