/*
 * Shows the values of another scoped context under a different scope. Every read, write and
 * removal is forwarded to the wrapped context, so changes made through the wrapper land in it. The
 * inherited methods that are not overridden (copying from another context, the working copy, the
 * text form) go through toMap or setAll, so they also act on the wrapped values.
 */
package com.cyderex.rtx.context;

import com.cyderex.commons.base.ImmutablePair;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A scoped context that shows another context's values under another scope.
 */
public class ScopedContextWrapper extends ScopedContext {
    private static final long serialVersionUID = 1L;

    /**
     * Stays the only store of values; the inherited map of the wrapper is never written to.
     */
    private final ScopedContext wrapped;

    /**
     * Constructor.
     * @param wrapped the context whose values are shown
     * @param scope the scope they are shown under
     */
    public ScopedContextWrapper(ScopedContext wrapped, Scope scope) {
        // getScope answers this scope, not the wrapped one, so registering the wrapper files it
        // under this scope.
        super(scope);
        this.wrapped = wrapped;
    }

    @Override
    public Object get(Object key) {
        return wrapped.get(key);
    }

    @Override
    public String getString(Object key) {
        return wrapped.getString(key);
    }

    @Override
    public boolean getBoolean(Object key) {
        return wrapped.getBoolean(key);
    }

    @Override
    public void set(Object key, Object value) {
        wrapped.set(key, value);
    }

    @Override
    public Object put(Object key, Object value) {
        return wrapped.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return wrapped.remove(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return wrapped.containsKey(key);
    }

    @Override
    public void setAll(Map<?, ?> map) {
        wrapped.setAll(map);
    }

    @Override
    public void restore(ScopedContext context) {
        // Clears and refills under the wrapped context's own lock.
        wrapped.restore(context);
    }

    @Override
    public void clear() {
        wrapped.clear();
    }

    @Override
    public Map<Object, Object> toMap() {
        return wrapped.toMap();
    }

    @Override
    public Set<Object> keySet() {
        return wrapped.keySet();
    }

    @Override
    public Iterator<ImmutablePair<Object, Object>> iterator() {
        return wrapped.iterator();
    }
}
