package com.cyderex.data.query;

import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The keys of objects of a domain class: a list of keys, each made of the values of the class's
 * key attributes, converted to their types. The string form of a key joins its values with '|'.
 */
public final class ClassKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ClassModel classModel;
    private final List<AttributeModel> keyAttributes;
    /**
     * Each entry holds one value per key attribute, in the order of keyAttributes, already
     * converted by add.
     */
    private final List<Object[]> keys = new ArrayList<Object[]>();

    private ClassKey(ClassModel classModel) {
        this.classModel = classModel;
        this.keyAttributes = classModel.getKeyAttributes();
    }

    /**
     * Returns an empty key of a class.
     * @param classModel the class
     * @return the key
     */
    public static ClassKey of(ClassModel classModel) {
        return new ClassKey(classModel);
    }

    /**
     * Tells whether a key holds at least one key and no null value.
     * @param key the key, or null
     * @return true if valid
     */
    public static boolean isValid(ClassKey key) {
        // A null key or one with no keys is invalid, and so is a key in which any single value is
        // null.
        if (key == null || key.keys.isEmpty()) {
            return false;
        }
        for (Object[] values : key.keys) {
            for (Object value : values) {
                if (value == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds a key.
     * @param values the values of the key attributes
     * @return this key
     * @throws IllegalArgumentException if the values are not of the key's types
     */
    public ClassKey add(Object... values) {
        // Values are matched to attributes by position, so the count must equal the number of key
        // attributes.
        if (values.length != keyAttributes.size()) {
            throw new IllegalArgumentException("A key of " + classModel.getNameAndId() + " has "
                    + keyAttributes.size() + " values");
        }
        Object[] converted = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values are stored converted, so equals and hashCode compare the converted forms, not
            // what the caller passed.
            converted[i] = ValueConverter.convert(values[i], keyAttributes.get(i).getType().getJavaClass());
        }
        keys.add(converted);
        return this;
    }

    /**
     * Adds the key of a bean.
     * @param bean the bean
     * @return this key
     * @throws DataException if the bean cannot be read
     */
    public ClassKey addFrom(Object bean) throws DataException {
        Object[] values = new Object[keyAttributes.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Beans.getProperty(bean, keyAttributes.get(i).getPropertyName());
        }
        return add(values);
    }

    /**
     * Replaces the keys with one key.
     * @param values the values of the key attributes
     * @return this key
     */
    public ClassKey set(Object... values) {
        // Cleared before adding; if add throws, this key is left empty, not with its previous
        // keys.
        keys.clear();
        return add(values);
    }

    /**
     * Replaces the keys with the key of a bean.
     * @param bean the bean
     * @return this key
     * @throws DataException if the bean cannot be read
     */
    public ClassKey setFrom(Object bean) throws DataException {
        keys.clear();
        return addFrom(bean);
    }

    /**
     * Replaces the keys with the key of a string form.
     * @param value the string form
     * @return this key
     */
    public ClassKey setFromString(String value) {
        keys.clear();
        // With one key attribute the whole string is the value, '|' included. With several, limit
        // -1 keeps trailing empty fields, so "a|" gives "a" and "", and a wrong count fails in
        // add.
        Object[] values = keyAttributes.size() == 1 ? new Object[] {value} : value.split("\\|", -1);
        return add(values);
    }

    /** @return the class */
    public ClassModel getClassModel() {
        return classModel;
    }

    /** @return the key attributes */
    public List<AttributeModel> getKeyAttributes() {
        return keyAttributes;
    }

    /** @return the first key attribute */
    public AttributeModel getKeyAttribute() {
        return keyAttributes.get(0);
    }

    /** @return the number of keys */
    public int size() {
        return keys.size();
    }

    /** @return true when the key holds no key */
    public boolean isEmpty() {
        return keys.isEmpty();
    }

    /**
     * Returns a key alone.
     * @param index the index of the key
     * @return a new class key holding it
     */
    public ClassKey getKeyAt(int index) {
        // The stored array becomes the varargs array, so its values go through conversion again.
        return of(classModel).add(keys.get(index));
    }

    /**
     * Returns the value of a key attribute in the first key.
     * @param attribute the key attribute
     * @return the value, or null when empty
     */
    public Object get(AttributeModel attribute) {
        // indexOf gives -1 for an attribute that is not a key attribute, and the array access then
        // throws.
        return keys.isEmpty() ? null : keys.get(0)[keyAttributes.indexOf(attribute)];
    }

    /**
     * Returns the values of a key attribute in all keys.
     * @param attribute the key attribute
     * @return the values
     */
    public Object[] getValues(AttributeModel attribute) {
        int index = keyAttributes.indexOf(attribute);
        Object[] values = new Object[keys.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = keys.get(i)[index];
        }
        return values;
    }

    /** @return the string form of the first key, or null when empty */
    public String getStringValue() {
        return keys.isEmpty() ? null : getStringValue(0);
    }

    /**
     * Returns the string form of a key.
     * @param index the index of the key
     * @return the string form
     */
    public String getStringValue(int index) {
        StringBuilder sb = new StringBuilder();
        for (Object value : keys.get(index)) {
            sb.append(sb.length() > 0 ? "|" : "").append(value == null ? "" : value);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Class models are compared by identity. Keys must be equal one by one and in the same
        // order.
        if (!(other instanceof ClassKey) || ((ClassKey) other).classModel != classModel
                || ((ClassKey) other).keys.size() != keys.size()) {
            return false;
        }
        for (int i = 0; i < keys.size(); i++) {
            if (!Arrays.equals(keys.get(i), ((ClassKey) other).keys.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the class id is combined with each key's array hash, in key
        // order.
        int hash = classModel.getId().hashCode();
        for (Object[] key : keys) {
            hash = 31 * hash + Arrays.hashCode(key);
        }
        return hash;
    }

    @Override
    public String toString() {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < keys.size(); i++) {
            values.add(getStringValue(i));
        }
        // Example: id "Order" with keys (1,"A") and (2,"B") gives "Order[1|A, 2|B]".
        return classModel.getId() + values;
    }
}
