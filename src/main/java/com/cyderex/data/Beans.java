package com.cyderex.data;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Reads the properties of domain objects: the fields of the generated beans, the entries of
 * maps, the JavaBean properties of other objects.
 */
public final class Beans {

    private Beans() {
    }

    /**
     * Returns a property of a bean.
     * @param bean the bean
     * @param property the property name
     * @return the value
     * @throws DataException if the bean has no such property
     */
    public static Object getProperty(Object bean, String property) throws DataException {
        // A missing key gives null, not DataException.
        if (bean instanceof Map) {
            return ((Map<?, ?>) bean).get(property);
        }
        try {
            // A declared field, even a private one, wins over a getter of the same name.
            // PropertyUtils is used only when no class up the hierarchy declares the field.
            Field field = findField(bean.getClass(), property);
            if (field != null) {
                return field.get(bean);
            }
            return PropertyUtils.getProperty(bean, property);
        } catch (Exception e) {
            // Any failure is wrapped here, whether the property is missing or a getter throws.
            throw new DataException("Unable to read property '" + property + "' of " + bean.getClass().getName(), e);
        }
    }

    /**
     * Returns a value as a string.
     * @param value the value
     * @return its string form, or null
     */
    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Finds a declared field in a class or its superclasses and makes it accessible.
     * @param type the class
     * @param name the field name
     * @return the field, or null
     */
    static Field findField(Class<?> type, String name) {
        // Object's own fields are never searched. The first class that declares the name wins, so
        // a subclass field hides a superclass field of the same name.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // Lets private fields of the generated beans be read.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
