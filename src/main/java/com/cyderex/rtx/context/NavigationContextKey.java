package com.cyderex.rtx.context;

/**
 * A typed key of a navigation context entry in a given scope.
 * @param <T> the value type
 */
public class NavigationContextKey<T> extends AbstractContextKey<T> {
    private static final long serialVersionUID = 1L;

    private final Scope scope;

    /**
     * Constructor.
     * @param name the entry name
     * @param type the value type
     * @param scope the scope holding the entry
     */
    public NavigationContextKey(String name, Class<T> type, Scope scope) {
        super(name, type);
        this.scope = scope;
    }

    /**
     * Returns the value of this entry.
     * @param context the navigation context
     * @return the value, or null
     */
    public T get(NavigationContext context) {
        // A missing scope or value gives null; a stored value of another type throws
        // ClassCastException.
        return type.cast(context.get(name, scope));
    }

    /**
     * Sets the value of this entry, removing it when the value is null.
     * @param context the navigation context
     * @param value the value
     */
    public void set(NavigationContext context, T value) {
        if (value == null) {
            // Removing from an unregistered scope does nothing, whereas a non-null set there
            // throws with the default context.
            if (context.getScopedContext(scope) != null) {
                context.getScopedContext(scope).remove(name);
            }
        } else {
            context.set(name, value, scope);
        }
    }
}
