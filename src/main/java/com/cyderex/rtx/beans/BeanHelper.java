package com.cyderex.rtx.beans;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;

import java.lang.reflect.Array;
import java.util.Collection;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Conversions of the loosely typed values found in contexts and beans.
 */
public final class BeanHelper {

    /** Constructor. */
    private BeanHelper() {
    }

    /**
     * Returns a value as a string: the first element of an array or collection, the string form otherwise.
     * @param value the value
     * @return the string, or null
     */
    public static String asString(Object value) {
        if (value == null) {
            return null;
        }
        if (value.getClass().isArray()) {
            // Only the first element counts, at every level: {{"a", "b"}} gives "a". An empty
            // array gives null, not "".
            return Array.getLength(value) == 0 ? null : asString(Array.get(value, 0));
        }
        if (value instanceof Collection) {
            Collection<?> collection = (Collection<?>) value;
            return collection.isEmpty() ? null : asString(collection.iterator().next());
        }
        return value.toString();
    }

    /**
     * Returns a property of a bean: a map entry, or a JavaBean property.
     * @param bean the bean
     * @param name the property name
     * @param service the service asking, for the error message
     * @return the value, null for a null bean
     * @throws RTXException if the bean has no such property
     */
    public static Object getBeanProperty(Object bean, String name, Service service) throws RTXException {
        if (bean == null) {
            return null;
        }
        try {
            // The name may be a nested or indexed expression. Any failure, including a missing
            // getter, becomes an RTXException naming the asking service.
            return PropertyUtils.getProperty(bean, name);
        } catch (Exception e) {
            throw new RTXException("Unable to read property '" + name + "' of the result of " + service.getId(), e);
        }
    }

    /**
     * Tells whether a value is null or an empty string.
     * @param value the value
     * @return true when null or ""
     */
    public static boolean isNullOrEmptyString(Object value) {
        // Only a String can equal "", so "  " or an empty StringBuilder does not count as empty.
        return value == null || "".equals(value);
    }

    /**
     * Returns a value as an array of objects: the elements of an array or collection, or the value alone.
     * @param value the value
     * @return the array, empty for null
     */
    public static Object[] asObjectArray(Object value) {
        if (value == null) {
            return new Object[0];
        }
        if (value.getClass().isArray()) {
            // Array.get boxes primitive elements, so an int[] yields Integer objects.
            Object[] result = new Object[Array.getLength(value)];
            for (int i = 0; i < result.length; i++) {
                result[i] = Array.get(value, i);
            }
            return result;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).toArray();
        }
        return new Object[] {value};
    }

    /**
     * Returns a value as an array of strings.
     * @param value the value
     * @return the array, or null for null
     */
    public static String[] asStringArray(Object value) {
        // Unlike asObjectArray, null stays null here. An empty array or collection gives an empty
        // array, and null elements stay null.
        if (value == null) {
            return null;
        }
        Object[] objects = asObjectArray(value);
        String[] result = new String[objects.length];
        for (int i = 0; i < objects.length; i++) {
            result[i] = objects[i] == null ? null : objects[i].toString();
        }
        return result;
    }
}
