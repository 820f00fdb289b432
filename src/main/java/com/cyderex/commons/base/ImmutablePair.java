package com.cyderex.commons.base;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

/**
 * An immutable pair of values, usable as a map key.
 * @param <A> the first value type
 * @param <B> the second value type
 */
public final class ImmutablePair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The first value. */
    public final A first;
    /** The second value. */
    public final B second;

    private ImmutablePair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Creates a pair.
     * @param first the first value
     * @param second the second value
     * @return the pair
     */
    public static <A, B> ImmutablePair<A, B> of(A first, B second) {
        return new ImmutablePair<A, B>(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        // Also rejects null. Type arguments are not checked, so any two pairs holding equal values
        // are equal.
        if (!(obj instanceof ImmutablePair)) {
            return false;
        }
        ImmutablePair<?, ?> other = (ImmutablePair<?, ?>) obj;
        return ObjectUtils.equals(first, other.first) && ObjectUtils.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // Nulls hash as 0, so pairs with null values are valid keys; equal pairs always hash
        // alike, e.g. (null, null) hashes to 0.
        return 31 * ObjectUtils.hashCode(first) + ObjectUtils.hashCode(second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
