package com.cyderex.xsd;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.util.Date;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.RandomStringUtils;

/**
 * Generates random sample values of XSD base types, for the examples of API documents. Each value
 * is a Java value whose string form is a lexical form of its type.
 */
public class RandomValuesGenerator {

    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private final Random random = new Random();

    /**
     * Generates a value.
     * @param type the XSD base type
     * @return a Boolean, BigDecimal, Double, Float, BigInteger, Long, Integer, Short, java.sql.Date
     *         or Time, or a string (the lexical form of a dateTime, base64Binary, string or anyURI)
     */
    public synchronized Object generate(XsdBaseType type) {
        switch (type) {
            case BOOLEAN:
                return Boolean.valueOf(random.nextBoolean());
            case DECIMAL:
                // The unscaled value is 0 to 99999 at scale 2, which gives 0.00 to 999.99.
                return BigDecimal.valueOf(random.nextInt(100000), 2);
            case FLOAT:
                // The value is 0 to 9999 hundredths, i.e. 0.00 to 99.99, as the nearest float.
                return Float.valueOf(random.nextInt(10000) / 100f);
            case DOUBLE:
                return Double.valueOf(random.nextInt(10000) / 100d);
            case INTEGER:
                return BigInteger.valueOf(random.nextInt(1000));
            case LONG:
                return Long.valueOf(random.nextInt(100000));
            case INT:
                return Integer.valueOf(random.nextInt(1000));
            case SHORT:
                // 0 to 99 always fits in a short.
                return Short.valueOf((short) random.nextInt(100));
            case DATE:
                return new java.sql.Date(randomTime());
            case TIME:
                // A millisecond count below one day, cut to whole seconds so the string has no
                // fraction. Time prints it in the local time zone.
                return new Time(random.nextInt((int) DAY_MILLIS) / 1000L * 1000L);
            case DATETIME:
                return DateTime.formatDatetime(new Date(randomTime()), true);
            case BASE64BINARY:
                // Six ASCII bytes give exactly eight base64 characters with no padding.
                return Base64.encodeBase64String(RandomStringUtils.randomAlphanumeric(6).getBytes());
            case ANYURI:
                return "http://example.com/" + RandomStringUtils.randomAlphabetic(6).toLowerCase();
            default:
                // STRING and ANYTYPE both get eight letters.
                return RandomStringUtils.randomAlphabetic(8);
        }
    }

    /* A time in the year before now. */
    private long randomTime() {
        // Goes back 0 to 364 whole days, keeping the current time of day.
        return System.currentTimeMillis() - (long) random.nextInt(365) * DAY_MILLIS;
    }
}
