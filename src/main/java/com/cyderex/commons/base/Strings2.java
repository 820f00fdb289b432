package com.cyderex.commons.base;

/**
 * String helpers.
 */
public final class Strings2 {

    private Strings2() {
    }

    /**
     * Returns a string, or a default when it is null or empty.
     * @param value the string
     * @param defaultValue the default
     * @return the string or the default
     */
    public static String defaultIfEmpty(String value, String defaultValue) {
        // A whitespace-only string is not empty and is returned as it is.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * Returns the part of a string before the last occurrence of a separator.
     * @param value the string, or null
     * @param separator the separator
     * @return the part before it, the whole string when the separator is missing or empty
     */
    public static String substringBeforeLast(String value, String separator) {
        // A null value comes back as null.
        if (value == null || separator == null || separator.isEmpty()) {
            return value;
        }
        int index = value.lastIndexOf(separator);
        // Example: ("a.b.c", ".") gives "a.b"; ("abc", ".") gives "abc".
        return index < 0 ? value : value.substring(0, index);
    }
}
