package com.cyderex.data.converters;

import com.cyderex.xsd.DateTime;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

/**
 * Converts loosely typed values (JSON values, request parameters, query parameters) to the Java
 * types of the domain model.
 */
public final class ValueConverter {

    private ValueConverter() {
    }

    /**
     * Returns a value as an array: the items of an array or collection, or the value alone.
     * @param value the value
     * @return the array, empty for null
     */
    public static Object[] asObjectArray(Object value) {
        // Null gives an empty array, not an array holding null.
        if (value == null) {
            return new Object[0];
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).toArray();
        }
        // Array.get boxes primitive items: int[] {1, 2} gives Integer 1 and Integer 2.
        if (value.getClass().isArray()) {
            Object[] result = new Object[Array.getLength(value)];
            for (int i = 0; i < result.length; i++) {
                result[i] = Array.get(value, i);
            }
            return result;
        }
        return new Object[] {value};
    }

    /**
     * Converts a value to a type: String, the number types, Boolean, java.sql.Date, Time,
     * Timestamp; other types take the value as it is.
     * @param value the value, or null
     * @param type the type
     * @return the converted value, or null for null (and for a blank string to a non-string type)
     * @throws IllegalArgumentException if the value cannot be converted
     */
    public static Object convert(Object value, Class<?> type) {
        // A value already of the type is returned as it is, e.g. a Timestamp for Date.class.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            // Dates are formatted through DateTime, not Date.toString.
            return value instanceof Date ? DateTime.formatDatetime((Date) value, true) : value.toString();
        }
        // Only a blank String becomes null; a blank value of another type goes on to conversion.
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        String text = value.toString().trim();
        if (type == Boolean.class) {
            if (value instanceof Number) {
                // Truncates before testing: 2 gives true, 0.5 gives false.
                return ((Number) value).intValue() != 0;
            }
            // Accepts only true, false (any case), 1 and 0 after trimming; "yes" throws.
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                return Boolean.TRUE;
            } else if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException("Invalid boolean '" + value + "'");
        }
        if (Number.class.isAssignableFrom(type)) {
            // Accepts forms such as "1e3". A non-number throws NumberFormatException, which is an
            // IllegalArgumentException.
            BigDecimal number = new BigDecimal(text);
            if (type == Integer.class) {
                // The exact conversions throw ArithmeticException on a fraction or overflow: "1.0"
                // gives 1, "1.5" and "3000000000" throw.
                return number.intValueExact();
            } else if (type == Long.class) {
                return number.longValueExact();
            } else if (type == Short.class) {
                return number.shortValueExact();
            } else if (type == Double.class) {
                // Double and Float may round, unlike the exact integer conversions.
                return number.doubleValue();
            } else if (type == Float.class) {
                return number.floatValue();
            } else if (type == BigInteger.class) {
                return number.toBigIntegerExact();
            }
            return number;
        }
        // Long.MIN_VALUE marks a value that is neither a Date nor a Number, which is then parsed
        // as text. A Number equal to Long.MIN_VALUE is therefore parsed as text too.
        long millis = value instanceof Date ? ((Date) value).getTime()
                : value instanceof Number ? ((Number) value).longValue() : Long.MIN_VALUE;
        if (type == Timestamp.class || type == Date.class) {
            // Date.class also gets a Timestamp, which is a Date.
            return millis != Long.MIN_VALUE ? new Timestamp(millis) : DateTime.parseDatetime(text);
        } else if (type == java.sql.Date.class) {
            return millis != Long.MIN_VALUE ? new java.sql.Date(millis)
                    : java.sql.Date.valueOf(text.substring(0, Math.min(10, text.length())));
        } else if (type == Time.class) {
            // Keeps the first 8 characters, the hh:mm:ss part.
            return millis != Long.MIN_VALUE ? new Time(millis) : Time.valueOf(text.substring(0, Math.min(8, text.length())));
        }
        // Reached for any other type, e.g. Character, when the value is not already of it.
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }
}
