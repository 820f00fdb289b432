package com.cyderex.xsd;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Reads and writes xsd:dateTime values.
 */
public final class DateTime {

    private DateTime() {
    }

    /**
     * Parses an xsd:dateTime (a 'T' or a space between date and time, an optional fraction of up
     * to nine digits, an optional Z or +hh:mm offset; without offset, local time), or a date alone.
     * @param value the text
     * @return the time stamp
     * @throws IllegalArgumentException if the text is not a date-time
     */
    public static Timestamp parseDatetime(String value) {
        String text = value.trim();
        // Position 10 is just after the ten-character date yyyy-MM-dd. A space there becomes the
        // 'T' that java.time requires.
        if (text.length() > 10 && text.charAt(10) == ' ') {
            text = text.substring(0, 10) + 'T' + text.substring(11);
        }
        try {
            // Exactly ten characters is read as a date alone, at local midnight.
            if (text.length() == 10) {
                return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
            }
            // An offset needs the colon form +hh:mm or Z. A form like +hhmm falls through to the
            // local parse and is refused.
            if (text.endsWith("Z") || text.matches(".*T.*[+-]\\d\\d:\\d\\d$")) {
                OffsetDateTime dateTime = OffsetDateTime.parse(text);
                Timestamp result = new Timestamp(dateTime.toInstant().toEpochMilli());
                // The millisecond constructor keeps only three fraction digits, so the full
                // nanosecond fraction is set again.
                result.setNanos(dateTime.getNano());
                return result;
            }
            // Without an offset, the text is taken in the JVM's default time zone.
            return Timestamp.valueOf(LocalDateTime.parse(text));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid dateTime '" + value + "'", e);
        }
    }

    /**
     * Formats a date as an xsd:dateTime with milliseconds, in the local time zone.
     * @param date the date
     * @param withTimeZone whether to write the offset of the time zone
     * @return the text
     */
    public static String formatDatetime(Date date, boolean withTimeZone) {
        // A new format is made on each call because SimpleDateFormat is not thread-safe. XXX
        // writes "Z" for a zero offset and +hh:mm otherwise.
        return new SimpleDateFormat(withTimeZone ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ss.SSS")
                .format(date);
    }
}
