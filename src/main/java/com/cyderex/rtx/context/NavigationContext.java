package com.cyderex.rtx.context;

/**
 * The context of one navigation step: its status and its scoped values.
 */
public interface NavigationContext {

    /**
     * Returns the navigation status.
     * @return the status
     */
    NavigationStatus getStatus();

    /**
     * Returns the context of a scope.
     * @param scope the scope
     * @return the scoped context, or null when none is registered
     */
    ScopedContext getScopedContext(Scope scope);

    /**
     * Returns the request context.
     * @return the request context
     */
    RequestContext getRequestContext();

    /**
     * Returns the session context.
     * @return the session context
     */
    SessionContext getSessionContext();

    /**
     * Registers a scoped context under its scope.
     * @param scopedContext the scoped context
     */
    void registerScopedContext(ScopedContext scopedContext);

    /**
     * Returns a value, looked up in the request, session and application scopes in turn.
     * @param key the key
     * @return the value, or null
     */
    Object get(Object key);

    /**
     * Returns a value of a scope.
     * @param key the key
     * @param scope the scope
     * @return the value, or null
     */
    Object get(Object key, Scope scope);

    /**
     * Returns a value of a scope as a string.
     * @param key the key
     * @param scope the scope
     * @return the string, or null
     */
    String getString(Object key, Scope scope);

    /**
     * Returns a value of a scope as a flag.
     * @param key the key
     * @param scope the scope
     * @return the flag
     */
    boolean getBoolean(Object key, Scope scope);

    /**
     * Sets a value in the request scope.
     * @param key the key
     * @param value the value
     */
    void set(Object key, Object value);

    /**
     * Sets a value in a scope.
     * @param key the key
     * @param value the value
     * @param scope the scope
     */
    void set(Object key, Object value, Scope scope);

    /**
     * Removes a value from the request and session scopes.
     * @param key the key
     */
    void remove(Object key);
}
