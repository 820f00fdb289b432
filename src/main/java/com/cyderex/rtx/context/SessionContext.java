package com.cyderex.rtx.context;

/**
 * The session scope of the navigation context.
 */
public class SessionContext extends ScopedContext {
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public SessionContext() {
        super(Scope.SESSION);
    }
}
