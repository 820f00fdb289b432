package com.cyderex.rtx.context;

import java.io.Serializable;

/**
 * A typed key of a context entry.
 * @param <T> the value type
 */
public abstract class AbstractContextKey<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The entry name. */
    protected final String name;
    /** The value type. */
    protected final Class<T> type;

    /**
     * Constructor.
     * @param name the entry name
     * @param type the value type
     */
    protected AbstractContextKey(String name, Class<T> type) {
        // Both are required: equals, hashCode and toString use the name, and subclasses cast
        // values with the type.
        if (name == null || type == null) {
            throw new IllegalArgumentException("A context key needs a name and a type");
        }
        this.name = name;
        this.type = type;
    }

    /**
     * Returns the entry name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only for the exact same class and name; the type is ignored, so keys differing
        // only in value type are equal.
        return obj != null && obj.getClass() == getClass() && name.equals(((AbstractContextKey<?>) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
