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
    public static RequestContext withScope(Scope scope) {
        return new RequestContext();
    }
}
