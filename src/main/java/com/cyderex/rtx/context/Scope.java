package com.cyderex.rtx.context;

/**
 * The scopes of the navigation context.
 */
public enum Scope {
    /** The current request. */
    REQUEST,
    /** The user session. */
    SESSION,
    /** The whole application module. */
    APPLICATION,
    /** The values a form bean carries between its page and its post. */
    FORM
}
