package com.cyderex.log;

import java.lang.reflect.Array;

/**
 * Helpers to log values.
 */
public final class LogUtils {

    /** Constructor. */
    private LogUtils() {
    }

    /**
     * Logs a value at debug level.
     * @param message the message before the value
     * @param value the value
     * @param maxLength the largest length of the value's text
     * @param logSupport the object whose log is used
     */
    public static void logDebug(String message, Object value, int maxLength, LogSupport logSupport) {
        // The level is checked first so the text of a large value is not built when debug logging
        // is off.
        if (logSupport.getLog().isDebugEnabled()) {
            logSupport.logDebug(message + toLoggableMessage(value, maxLength));
        }
    }

    /**
     * Logs a value at trace level.
     * @param message the message before the value
     * @param value the value
     * @param maxLength the largest length of the value's text
     * @param logSupport the object whose log is used
     */
    public static void logTrace(String message, Object value, int maxLength, LogSupport logSupport) {
        // Same check for trace, for the same reason.
        if (logSupport.getLog().isTraceEnabled()) {
            logSupport.logTrace(message + toLoggableMessage(value, maxLength));
        }
    }

    /**
     * Returns the loggable text of a value: arrays with their elements, cut at a length.
     * @param value the value
     * @param maxLength the largest length of the text
     * @return the text
     */
    public static String toLoggableMessage(Object value, int maxLength) {
        String text;
        // Array.get also reads primitive arrays, boxing each element. Nested arrays print with
        // their own toString.
        if (value != null && value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(value); i++) {
                sb.append(i > 0 ? ", " : "").append(Array.get(value, i));
            }
            text = sb.append(']').toString();
        } else {
            text = String.valueOf(value);
        }
        // The whole text is built before the cut. Example: "abcdef" with maxLength 3 gives
        // "abc...", longer than maxLength. A negative maxLength makes substring throw.
        return text.length() > maxLength ? text.substring(0, maxLength) + "..." : text;
    }
}
