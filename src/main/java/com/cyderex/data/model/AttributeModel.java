package com.cyderex.data.model;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.crypto.CryptAlgorithm;
import com.cyderex.data.validation.ValidatingElement;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * An attribute of a domain class (see {@link DomainModel} for its XML form); the element of the
 * validation errors of its values.
 */
public class AttributeModel implements ValidatingElement {

    /**
     * The type of an attribute: string, text, password, url, email, integer, float, decimal,
     * boolean, date, time, timestamp or blob.
     */
    public static final class Type {
        /**
         * Maps every accepted type name to the Java class of its values. Its key set is also the
         * list of valid names that the constructor checks.
         */
        private static final Map<String, Class<?>> JAVA_TYPES = new HashMap<String, Class<?>>();

        static {
            for (String name : new String[] {"string", "text", "password", "url", "email"}) {
                JAVA_TYPES.put(name, String.class);
            }
            JAVA_TYPES.put("integer", Integer.class);
            JAVA_TYPES.put("float", Double.class);
            JAVA_TYPES.put("decimal", BigDecimal.class);
            JAVA_TYPES.put("boolean", Boolean.class);
            JAVA_TYPES.put("date", java.sql.Date.class);
            JAVA_TYPES.put("time", Time.class);
            JAVA_TYPES.put("timestamp", Timestamp.class);
            JAVA_TYPES.put("blob", Blob.class);
        }

        /** The type name. */
        public final String typeName;

        /**
         * Unknown names are rejected here, so getJavaClass of a built Type never returns null.
         */
        Type(String typeName) {
            if (!JAVA_TYPES.containsKey(typeName)) {
                throw new IllegalArgumentException("Unknown attribute type '" + typeName + "'");
            }
            this.typeName = typeName;
        }

        /**
         * Returns the Java class of the values.
         * @return the class
         */
        public Class<?> getJavaClass() {
            return JAVA_TYPES.get(typeName);
        }

        @Override
        public String toString() {
            return typeName;
        }
    }

    private final ClassModel parentClass;
    private final String id;
    private final String name;
    private final String propertyName;
    private final Type type;
    private final String subType;
    private final boolean key;
    private final boolean derived;
    private final boolean complexDerived;
    private final String specialId;
    private final CryptAlgorithm cryptAlgorithm;
    private final String column;
    private final String formula;

    AttributeModel(ClassModel parentClass, Element element) {
        this.parentClass = parentClass;
        this.id = element.attributeValue("id");
        this.name = element.attributeValue("name", id);
        this.propertyName = DomainModel.propertyName(element.attributeValue("property"), name);
        // A missing type attribute means "string". An unknown type throws and stops the whole
        // domain model from loading.
        this.type = new Type(element.attributeValue("type", "string"));
        this.subType = element.attributeValue("subType");
        // Only the exact text "true" marks the key. Any other value, or none, does not.
        this.key = "true".equals(element.attributeValue("key"));
        // One XML attribute gives three states: "true" is derived, "complex" is complex-derived,
        // and anything else (default "false") is neither. The two flags are never both true.
        String derivation = element.attributeValue("derived", "false");
        this.derived = "true".equals(derivation);
        this.complexDerived = "complex".equals(derivation);
        this.specialId = element.attributeValue("special");
        this.cryptAlgorithm = CryptAlgorithm.forName(element.attributeValue("crypt"));
        // The column, like the name, defaults to the id.
        this.column = element.attributeValue("column", id);
        this.formula = element.attributeValue("formula");
    }

    /** @return the attribute id, unique in the domain model */
    public String getId() {
        return id;
    }

    /** @return the attribute name */
    public String getName() {
        return name;
    }

    /** @return the name and the id, for messages */
    public String getNameAndId() {
        return name + " (" + id + ")";
    }

    /** @return the name of the attribute's property in beans and JSON documents */
    public String getPropertyName() {
        return propertyName;
    }

    /** @return the type */
    public Type getType() {
        return type;
    }

    /** @return the sub-type that tells how values are shown (e.g. a format name), or null */
    public String getSubType() {
        return subType;
    }

    /** @return true for the key attribute of the class */
    public boolean isKey() {
        return key;
    }

    /** @return true for an attribute computed by its formula, which is never written */
    public boolean isDerived() {
        return derived;
    }

    /** @return true for an attribute computed by a formula over other tables, never written */
    public boolean isComplexDerived() {
        return complexDerived;
    }

    /** @return the special role of the attribute (createTimestamp, updateTimestamp), or null */
    public String getSpecialId() {
        return specialId;
    }

    /** @return the one-way encryption of the values, or null */
    public CryptAlgorithm getCryptAlgorithm() {
        return cryptAlgorithm;
    }

    /** @return the class of the attribute */
    public ClassModel getParentClass() {
        return parentClass;
    }

    /** @return the database column */
    public String getColumn() {
        return column;
    }

    /** @return the SQL formula of a derived attribute, or null */
    public String getFormula() {
        return formula;
    }

    @Override
    public String toString() {
        return getNameAndId();
    }
}
