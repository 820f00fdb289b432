package com.cyderex.data.ds.persisters;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.query.ClassKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The values that a persister writes into an object: attribute values, and the objects to
 * connect through roles.
 */
public class ClassData {

    /**
     * Insertion order is kept, so attributes are written and roles connected in the order they
     * were set.
     */
    private final Map<AttributeModel, Object> attributeValues = new LinkedHashMap<AttributeModel, Object>();
    private final Map<AssociationRoleModel, List<ClassKey>> roleKeys = new LinkedHashMap<AssociationRoleModel, List<ClassKey>>();

    /**
     * Sets the value of an attribute.
     * @param attribute the attribute
     * @param value the value, converted to the attribute's type when written
     */
    public void set(AttributeModel attribute, Object value) {
        // Setting an attribute again replaces its value.
        attributeValues.put(attribute, value);
    }

    /**
     * Adds objects to connect through a role (for a single-valued role, the last one wins).
     * @param role the role
     * @param key the keys of the target objects
     */
    public void set(AssociationRoleModel role, ClassKey key) {
        // Keys accumulate per role. Each later key of a single-valued role replaces the earlier
        // link.
        List<ClassKey> keys = roleKeys.get(role);
        if (keys == null) {
            keys = new ArrayList<ClassKey>();
            roleKeys.put(role, keys);
        }
        keys.add(key);
    }

    /** @return the attribute values */
    public Map<AttributeModel, Object> getAttributeValues() {
        // The returned map cannot be modified.
        return Collections.unmodifiableMap(attributeValues);
    }

    /** @return the keys of the objects to connect, by role */
    public Map<AssociationRoleModel, List<ClassKey>> getRoleKeys() {
        return Collections.unmodifiableMap(roleKeys);
    }
}
