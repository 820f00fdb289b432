package com.cyderex.rtx.context;

/**
 * The request scope of the navigation context.
 */
public class RequestContext extends ScopedContext {
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public RequestContext() {
        super(Scope.REQUEST);
    }

    /**
     * Returns a copy of this context.
     * @return the copy
     */
    public RequestContext createWorkingCopy() {
        RequestContext copy = new RequestContext();
        // A shallow copy: the map is new but the values are shared objects.
        copy.setAll(this);
        return copy;
    }
}
