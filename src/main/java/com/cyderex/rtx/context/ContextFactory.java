package com.cyderex.rtx.context;

/**
 * Creates the scoped contexts.
 */
public final class ContextFactory {

    /** Constructor. */
    private ContextFactory() {
    }

    /**
     * Creates an empty session context.
     * @return the context
     */
    public static SessionContext createNewSessionContext() {
        // Each factory method returns a new empty context, so nothing is shared between callers.
        return new SessionContext();
    }

    /**
     * Creates an empty request context.
     * @return the context
     */
    public static RequestContext createNewRequestContext() {
        return new RequestContext();
    }

    /**
     * Creates an empty form context.
     * @return the context
     */
    public static FormContext createNewFormContext() {
        return new FormContext();
    }
}
