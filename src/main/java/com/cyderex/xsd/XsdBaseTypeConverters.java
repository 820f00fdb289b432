package com.cyderex.xsd;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

/**
 * Converts between XSD lexical forms and Java values: string, Boolean, BigDecimal, Float, Double,
 * BigInteger, Long, Integer, Short, java.sql.Date, Time, Timestamp and byte[].
 */
public final class XsdBaseTypeConverters {

    private XsdBaseTypeConverters() {
    }

    /**
     * Returns the Java value of a lexical form.
     * @param type the type
     * @param lexical the lexical form, or null
     * @return the value; null for null, and for a blank form of a non-string type
     * @throws IllegalArgumentException if the form is not of the type
     */
    public static Object toJavaValue(XsdBaseType type, String lexical) {
        if (lexical == null) {
            return null;
        }
        // String-like types are returned untrimmed, so blank text stays as it is rather than
        // becoming null.
        if (type == XsdBaseType.STRING || type == XsdBaseType.ANYURI || type == XsdBaseType.ANYTYPE) {
            return lexical;
        }
        // Other types ignore surrounding whitespace, and a blank form gives null.
        String text = lexical.trim();
        if (text.isEmpty()) {
            return null;
        }
        switch (type) {
            case BOOLEAN:
                // Only the XSD forms true, false, 1 and 0 are accepted, case-sensitively, so
                // "TRUE" is refused.
                if ("true".equals(text) || "1".equals(text)) {
                    return Boolean.TRUE;
                } else if ("false".equals(text) || "0".equals(text)) {
                    return Boolean.FALSE;
                }
                throw new IllegalArgumentException("Invalid boolean '" + lexical + "'");
            case DECIMAL:
                return new BigDecimal(text);
            case FLOAT:
                // Float goes through double and is then narrowed. parseDouble also accepts the XSD
                // spellings INF and -INF.
                return Float.valueOf((float) parseDouble(text));
            case DOUBLE:
                return Double.valueOf(parseDouble(text));
            case INTEGER:
                // Integral types parse through BigDecimal, so "5.0" and "1e3" are accepted. "5.5",
                // or a value out of the type's range, throws ArithmeticException rather than
                // IllegalArgumentException.
                return new BigDecimal(text).toBigIntegerExact();
            case LONG:
                return Long.valueOf(new BigDecimal(text).longValueExact());
            case INT:
                return Integer.valueOf(new BigDecimal(text).intValueExact());
            case SHORT:
                return Short.valueOf(new BigDecimal(text).shortValueExact());
            case DATE:
                // Only the first ten characters, yyyy-MM-dd, are read, so a zone suffix such as Z
                // or +hh:mm is dropped.
                return java.sql.Date.valueOf(text.substring(0, Math.min(10, text.length())));
            case TIME:
                // Only hh:mm:ss is read; a fraction and any zone are dropped.
                return Time.valueOf(text.substring(0, Math.min(8, text.length())));
            case DATETIME:
                return DateTime.parseDatetime(text);
            case BASE64BINARY:
                return Base64.decodeBase64(text);
            default:
                return lexical;
        }
    }

    /**
     * Returns the lexical form of a Java value.
     * @param type the type
     * @param value the value (of the type's Java class, a Number, Date or byte[], or a lexical form)
     * @return the lexical form, or null for null
     * @throws IllegalArgumentException if the value is not of the type
     */
    public static String toXsdValue(XsdBaseType type, Object value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case DATE:
                // Date values print as yyyy-MM-dd in the local zone. Strings are parsed and
                // printed again, which checks them and cuts off any zone.
                return value instanceof Date ? new java.sql.Date(((Date) value).getTime()).toString()
                        : toJavaValue(type, value.toString()).toString();
            case TIME:
                return value instanceof Date ? new Time(((Date) value).getTime()).toString()
                        : toJavaValue(type, value.toString()).toString();
            case DATETIME:
                // dateTime is always written with its offset.
                Date date = value instanceof Date ? (Date) value : (Timestamp) toJavaValue(type, value.toString());
                return DateTime.formatDatetime(date, true);
            case BASE64BINARY:
                return value instanceof byte[] ? Base64.encodeBase64String((byte[]) value) : value.toString();
            case DECIMAL:
                // toPlainString never writes an exponent: "1E+3" becomes "1000".
                return new BigDecimal(value.toString()).toPlainString();
            case BOOLEAN: case FLOAT: case DOUBLE: case INTEGER: case LONG: case INT: case SHORT:
                // Booleans and Number values other than BigDecimal are used as they are. A
                // BigDecimal or a string is parsed by the type's rules, which checks exactness and
                // range.
                Object typed = value instanceof Number && !(value instanceof BigDecimal) || value instanceof Boolean
                        ? value : toJavaValue(type, value.toString());
                // Integral types drop any fraction and never use an exponent: a Double 1.0E10 for
                // LONG gives "10000000000", and 3.7 for INT gives "3".
                return typed instanceof Number && type != XsdBaseType.FLOAT && type != XsdBaseType.DOUBLE
                        ? new BigDecimal(typed.toString()).toBigInteger().toString() : formatNumber(typed);
            default:
                return value.toString();
        }
    }

    private static String formatNumber(Object value) {
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isInfinite(d)) {
                // XSD spells the infinities INF and -INF where Java prints "Infinity". NaN is
                // spelled the same in both.
                return d > 0 ? "INF" : "-INF";
            }
        }
        return value.toString();
    }

    private static double parseDouble(String text) {
        // Double.parseDouble alone rejects INF, so the XSD spellings are mapped first.
        if ("INF".equals(text)) {
            return Double.POSITIVE_INFINITY;
        } else if ("-INF".equals(text)) {
            return Double.NEGATIVE_INFINITY;
        }
        return Double.parseDouble(text);
    }
}
