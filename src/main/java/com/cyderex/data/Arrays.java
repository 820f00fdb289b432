package com.cyderex.data;

/**
 * Array helpers.
 */
public final class Arrays {

    private Arrays() {
    }

    /**
     * Returns a part of an array; the bounds are clamped to the array.
     * @param values the array
     * @param start the first index, inclusive
     * @param end the last index, exclusive
     * @return the part, empty when none
     */
    public static Object[] subarray(Object[] values, int start, int end) {
        int from = Math.max(0, start);
        int to = Math.min(values.length, end);
        // Example with length 5: (-2, 9) copies indexes 0 to 4; (4, 2) gives an empty array. A
        // null array throws NullPointerException.
        return from >= to ? new Object[0] : java.util.Arrays.copyOfRange(values, from, to);
    }
}
