package com.cyderex.rtx.context;

import com.cyderex.rtx.RTXManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * The default navigation context, holding a status and the scoped contexts registered on it.
 */
public class DefaultNavigationContext implements NavigationContext {

    private final NavigationStatus status;
    private final RTXManager rtx;
    /**
     * One context per scope; EnumMap iterates in Scope declaration order.
     */
    private final Map<Scope, ScopedContext> scopedContexts = new EnumMap<Scope, ScopedContext>(Scope.class);

    /**
     * Constructor.
     * @param status the navigation status
     * @param rtx the runtime manager
     */
    public DefaultNavigationContext(NavigationStatus status, RTXManager rtx) {
        this.status = status;
        this.rtx = rtx;
    }

    /**
     * Creates a navigation context with an empty status and empty request and session contexts.
     * @param rtx the runtime manager
     * @return the context
     */
    public static DefaultNavigationContext provideNewEmpty(RTXManager rtx) {
        DefaultNavigationContext context = new DefaultNavigationContext(new DefaultNavigationStatus(), rtx);
        context.registerScopedContext(ContextFactory.createNewRequestContext());
        // No application or form context is registered, so setting a value in those scopes throws
        // until one is.
        context.registerScopedContext(ContextFactory.createNewSessionContext());
        return context;
    }

    /**
     * Returns the object to synchronize on to change a scope.
     * @param scope the scope
     * @return the lock
     */
    public Object getLock(Scope scope) {
        ScopedContext scopedContext = scopedContexts.get(scope);
        // With no context for the scope this navigation context is the lock, so the lock changes
        // once a scoped context is registered.
        return scopedContext != null ? scopedContext : this;
    }

    public NavigationStatus getStatus() {
        return status;
    }

    /**
     * Returns the runtime manager.
     * @return the runtime manager
     */
    public RTXManager getRTXManager() {
        return rtx;
    }

    public void registerScopedContext(ScopedContext scopedContext) {
        // Registering a scope already present replaces its previous context.
        scopedContexts.put(scopedContext.getScope(), scopedContext);
    }

    public ScopedContext getScopedContext(Scope scope) {
        return scopedContexts.get(scope);
    }

    public RequestContext getRequestContext() {
        // Null when none is registered; a plain ScopedContext registered for REQUEST makes this
        // cast fail.
        return (RequestContext) scopedContexts.get(Scope.REQUEST);
    }

    public SessionContext getSessionContext() {
        return (SessionContext) scopedContexts.get(Scope.SESSION);
    }

    public Object get(Object key) {
        // Scopes are tried in declaration order: request, session, application, then form. The
        // first non-null value wins, so a request value hides a same-keyed session value.
        for (Scope scope : Scope.values()) {
            Object value = get(key, scope);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public Object get(Object key, Scope scope) {
        ScopedContext scopedContext = scopedContexts.get(scope);
        return scopedContext == null ? null : scopedContext.get(key);
    }

    public String getString(Object key, Scope scope) {
        ScopedContext scopedContext = scopedContexts.get(scope);
        return scopedContext == null ? null : scopedContext.getString(key);
    }

    public boolean getBoolean(Object key, Scope scope) {
        ScopedContext scopedContext = scopedContexts.get(scope);
        // A missing scope reads as false.
        return scopedContext != null && scopedContext.getBoolean(key);
    }

    public void set(Object key, Object value) {
        set(key, value, Scope.REQUEST);
    }

    public void set(Object key, Object value, Scope scope) {
        ScopedContext scopedContext = scopedContexts.get(scope);
        if (scopedContext == null) {
            // Unlike reads, writes to an unregistered scope fail instead of being dropped.
            throw new IllegalStateException("No " + scope + " context in the navigation context");
        }
        scopedContext.set(key, value);
    }

    public void remove(Object key) {
        // Application and form values are never removed here.
        for (Scope scope : new Scope[] {Scope.REQUEST, Scope.SESSION}) {
            ScopedContext scopedContext = scopedContexts.get(scope);
            if (scopedContext != null) {
                scopedContext.remove(key);
            }
        }
    }

    @Override
    public String toString() {
        return "NavigationContext{" + status + ", " + scopedContexts.values() + "}";
    }
}
