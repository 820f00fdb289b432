package com.cyderex.rtx.context;

import com.cyderex.commons.base.ImmutablePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;

/**
 * The values of one scope of the navigation context.
 */
public class ScopedContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Scope scope;
    /**
     * Insertion ordered and synchronized; compound steps lock on this map so no other call
     * interleaves.
     */
    private final Map<Object, Object> values = Collections.synchronizedMap(new LinkedHashMap<Object, Object>());

    /**
     * Constructor.
     * @param scope the scope
     */
    public ScopedContext(Scope scope) {
        this.scope = scope;
    }

    /**
     * Returns the scope of this context.
     * @return the scope
     */
    public Scope getScope() {
        return scope;
    }

    /**
     * Returns a value.
     * @param key the key
     * @return the value, or null
     */
    public Object get(Object key) {
        return values.get(key);
    }

    /**
     * Returns a value as a string.
     * @param key the key
     * @return the string, or null
     */
    public String getString(Object key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Returns a value as a flag.
     * @param key the key
     * @return true for a true boolean or a "true", "yes", "on" string
     */
    public boolean getBoolean(Object key) {
        Object value = get(key);
        // Booleans are used as they are; anything else goes through its string, so a missing key
        // or an unrecognized string reads as false.
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : BooleanUtils.toBoolean(getString(key));
    }

    /**
     * Sets a value; a null value removes the key.
     * @param key the key
     * @param value the value
     */
    public void set(Object key, Object value) {
        if (value == null) {
            // Null values are never stored, so containsKey is true only for non-null values.
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Sets a value.
     * @param key the key
     * @param value the value
     * @return the previous value
     */
    public Object put(Object key, Object value) {
        // The read and the write are separate locked calls, so a write from another thread in
        // between is not reflected in the returned value.
        Object previous = values.get(key);
        set(key, value);
        return previous;
    }

    /**
     * Removes a value.
     * @param key the key
     * @return the removed value
     */
    public Object remove(Object key) {
        return values.remove(key);
    }

    /**
     * Tells whether a key has a value.
     * @param key the key
     * @return true if it has
     */
    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    /**
     * Sets all the values of a map.
     * @param map the map
     */
    public void setAll(Map<?, ?> map) {
        if (map != null) {
            // Entries with null values remove their keys instead of being stored.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Sets all the values of another context.
     * @param context the context
     */
    public void setAll(ScopedContext context) {
        if (context != null) {
            // Reads a snapshot taken under the other context's lock, so that context may change
            // meanwhile without breaking the loop.
            setAll(context.toMap());
        }
    }

    /**
     * Replaces the values of this context with those of another.
     * @param context the context to restore
     */
    public void restore(ScopedContext context) {
        // Clearing and refilling hold one lock, so no reader sees a half-restored context. A null
        // context just empties it, and restoring from this same context empties it too.
        synchronized (values) {
            values.clear();
            setAll(context);
        }
    }

    /**
     * Returns a copy of this context.
     * @return the copy
     */
    public ScopedContext createWorkingCopy() {
        // Always a plain ScopedContext; RequestContext overrides this to keep its class.
        ScopedContext copy = new ScopedContext(scope);
        copy.setAll(this);
        return copy;
    }

    /**
     * Removes every value.
     */
    public void clear() {
        values.clear();
    }

    /**
     * Returns a copy of the values.
     * @return the map
     */
    public Map<Object, Object> toMap() {
        synchronized (values) {
            // Copying holds the map's lock, since iterating a synchronized map is not atomic
            // otherwise.
            return new LinkedHashMap<Object, Object>(values);
        }
    }

    /**
     * Returns the keys.
     * @return a copy of the key set
     */
    public Set<Object> keySet() {
        // Changes to the returned set do not touch the context.
        return toMap().keySet();
    }

    /**
     * Iterates on a copy of the entries.
     * @return the iterator of key and value pairs
     */
    public Iterator<ImmutablePair<Object, Object>> iterator() {
        // Built from a snapshot, so concurrent changes never disturb the iteration and nothing
        // here removes entries.
        List<ImmutablePair<Object, Object>> pairs = new ArrayList<ImmutablePair<Object, Object>>();
        for (Map.Entry<Object, Object> entry : toMap().entrySet()) {
            pairs.add(ImmutablePair.of(entry.getKey(), entry.getValue()));
        }
        return pairs.iterator();
    }

    @Override
    public String toString() {
        return scope + ":" + toMap();
    }
}
