package com.cyderex.rtx.localization;

import java.util.Locale;

/**
 * Turns a value entered in a locale into its canonical form.
 */
public interface ValueLocalizer {

    /**
     * Delocalizes a value.
     * @param value the value in the locale's format
     * @param locale the locale
     * @param pattern the format pattern
     * @return the canonical value
     * @throws Exception if the value does not match the format
     */
    Object delocalize(String value, Locale locale, String pattern) throws Exception;
}
