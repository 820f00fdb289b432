package com.cyderex.rtx.context;

/**
 * The values that a form bean carries between its page and its post.
 */
public class FormContext extends ScopedContext {
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public FormContext() {
        // Differs from a plain ScopedContext only by its fixed FORM scope.
        super(Scope.FORM);
    }
}
