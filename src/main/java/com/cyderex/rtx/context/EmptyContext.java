package com.cyderex.rtx.context;

/**
 * Creates empty scoped contexts.
 */
public final class EmptyContext {

    /** Constructor. */
    private EmptyContext() {
    }

    /**
     * Returns an empty context of a scope.
     * @param scope the scope
     * @return the context
     */
    public static ScopedContext withScope(Scope scope) {
        // Request, session and form get their own classes so casts to them work; any other scope
        // gets a plain ScopedContext.
        return scope == Scope.REQUEST ? new RequestContext() : scope == Scope.SESSION ? new SessionContext()
                : scope == Scope.FORM ? new FormContext() : new ScopedContext(scope);
    }
}
