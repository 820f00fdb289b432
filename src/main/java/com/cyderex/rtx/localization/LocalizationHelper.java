package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Typed values and their canonical string forms: numbers as plain decimals, dates as
 * yyyy-MM-dd, times as HH:mm:ss, timestamps as yyyy-MM-dd HH:mm:ss.
 */
public final class LocalizationHelper {

    /** Constructor. */
    private LocalizationHelper() {
    }

    /**
     * Tells whether an element is shown in the user's locale: the module lists its locales.
     * @param serviceId the element id
     * @param context the navigation context
     * @param rtx the runtime manager
     * @return true when localized
     * @throws RTXException if the localization service cannot be created
     */
    public static boolean isServiceLocalized(String serviceId, NavigationContext context, RTXManager rtx)
            throws RTXException {
        // serviceId and context are not consulted. Every element counts as localized as soon as
        // the module lists one locale.
        return !rtx.getLocalizationService().getLocales().isEmpty();
    }

    /**
     * Returns the canonical format of a date type.
     * @param genericType date, time or timestamp
     * @return the pattern, or null for another type
     */
    static String getCanonicalPattern(String genericType) {
        if ("date".equals(genericType)) {
            return "yyyy-MM-dd";
        } else if ("time".equals(genericType)) {
            return "HH:mm:ss";
        } else if ("timestamp".equals(genericType)) {
            return "yyyy-MM-dd HH:mm:ss";
        }
        return null;
    }

    /**
     * Converts a canonical string to a typed value.
     * @param genericType the generic type (string, integer, float, decimal, date, time, timestamp, boolean)
     * @param value the canonical string
     * @return the typed value, null for a blank string
     * @throws Exception if the string does not match the type
     */
    public static Object getTypedValue(String genericType, String value) throws Exception {
        // A blank value gives null whatever the type. A string or null type returns the value
        // untrimmed.
        if (StringUtils.isBlank(value) || "string".equals(genericType) || genericType == null) {
            return StringUtils.isBlank(value) ? null : value;
        }
        if ("integer".equals(genericType)) {
            // A fraction such as "12.0", or a value beyond the int range, throws
            // NumberFormatException.
            return Integer.valueOf(value.trim());
        } else if ("float".equals(genericType) || "decimal".equals(genericType)) {
            // Float and decimal both become BigDecimal, so "0.1" stays exact.
            return new BigDecimal(value.trim());
        } else if ("boolean".equals(genericType)) {
            // true, yes and on in any case give true, and anything else gives false. This never
            // throws.
            return BooleanUtils.toBoolean(value.trim());
        }
        String pattern = getCanonicalPattern(genericType);
        if (pattern != null) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Non-lenient, so a 30th of February is rejected instead of rolling into March.
            format.setLenient(false);
            return format.parse(value.trim());
        }
        // Other types, blob among them, are returned as the given string.
        return value;
    }

    /**
     * Converts a boolean string: true, yes or on (in any case) is true.
     * @param value the string, or null
     * @return the boolean value, false for anything else
     */
    public static boolean toBoolean(String value) {
        return BooleanUtils.toBoolean(StringUtils.trim(value));
    }

    /**
     * Returns the localizer of a type.
     * @param genericType the generic type
     * @return the localizer
     */
    public static ValueLocalizer getLocalizer(final String genericType) {
        if ("integer".equals(genericType) || "float".equals(genericType) || "decimal".equals(genericType)) {
            return new ValueLocalizer() {
                public Object delocalize(String value, Locale locale, String pattern) throws Exception {
                    DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
                    // Parses to BigDecimal so decimal input is not rounded through double.
                    format.setParseBigDecimal(true);
                    ParsePosition position = new ParsePosition(0);
                    BigDecimal number = (BigDecimal) format.parse(value.trim(), position);
                    // The whole trimmed text must be consumed. "12abc" is rejected, although
                    // DecimalFormat alone would stop after "12".
                    if (number == null || position.getIndex() != value.trim().length()) {
                        throw new IllegalArgumentException("'" + value + "' does not match " + pattern);
                    }
                    // intValueExact throws for a fraction or a value beyond the int range. With
                    // pattern "#,##0", "1,234" gives "1234"; other numbers use toPlainString, so
                    // no exponent appears.
                    return "integer".equals(genericType) ? String.valueOf(number.intValueExact())
                            : number.toPlainString();
                }
            };
        }
        final String canonical = getCanonicalPattern(genericType);
        if (canonical != null) {
            return new ValueLocalizer() {
                public Object delocalize(String value, Locale locale, String pattern) throws Exception {
                    SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
                    format.setLenient(false);
                    ParsePosition position = new ParsePosition(0);
                    Date date = format.parse(value.trim(), position);
                    if (date == null || position.getIndex() != value.trim().length()) {
                        throw new IllegalArgumentException("'" + value + "' does not match " + pattern);
                    }
                    // The parsed date is rewritten in the canonical pattern, for example
                    // "2001-07-04".
                    return new SimpleDateFormat(canonical).format(date);
                }
            };
        }
        // Types without a pattern pass through unchanged.
        return new ValueLocalizer() {
            public Object delocalize(String value, Locale locale, String pattern) {
                return value;
            }
        };
    }
}
