package com.cyderex.xsd;

import java.util.HashMap;
import java.util.Map;

/**
 * The XSD built-in types that values of the runtime take, by their XSD name.
 */
public enum XsdBaseType {
    STRING("string"), BOOLEAN("boolean"), DECIMAL("decimal"), FLOAT("float"), DOUBLE("double"),
    INTEGER("integer"), LONG("long"), INT("int"), SHORT("short"), DATE("date"), TIME("time"),
    DATETIME("dateTime"), BASE64BINARY("base64Binary"), ANYURI("anyURI"), ANYTYPE("anyType");

    private static final Map<String, XsdBaseType> MODEL_TYPES = new HashMap<String, XsdBaseType>();

    static {
        // Model type names, which differ from XSD names. Note that the model "integer" maps to INT
        // and "float" to DOUBLE.
        for (String type : new String[] {"string", "text", "password", "url", "email", "blob"}) {
            MODEL_TYPES.put(type, STRING);
        }
        MODEL_TYPES.put("integer", INT);
        MODEL_TYPES.put("float", DOUBLE);
        MODEL_TYPES.put("decimal", DECIMAL);
        MODEL_TYPES.put("boolean", BOOLEAN);
        MODEL_TYPES.put("date", DATE);
        MODEL_TYPES.put("time", TIME);
        MODEL_TYPES.put("timestamp", DATETIME);
    }

    private final String xsdName;

    XsdBaseType(String xsdName) {
        this.xsdName = xsdName;
    }

    /**
     * Returns the type of an XSD name, or else of a model type name.
     * @param name the name
     * @return the type, STRING when unknown
     */
    public static XsdBaseType getByName(String name) {
        // XSD names win, so "integer" gives INTEGER here. Only names that are no XSD name go to
        // the model map, e.g. "timestamp" gives DATETIME.
        for (XsdBaseType type : values()) {
            if (type.xsdName.equals(name)) {
                return type;
            }
        }
        // An unknown name and "string" both give STRING, so a caller cannot tell them apart by the
        // result.
        return getByWebMlType(name);
    }

    /**
     * Returns the type of the values of a model type (string, text, password, url, email, blob,
     * integer, float, decimal, boolean, date, time, timestamp).
     * @param typeName the model type name
     * @return the type, STRING when unknown
     */
    public static XsdBaseType getByWebMlType(String typeName) {
        // A null name gives STRING rather than a map lookup.
        XsdBaseType type = typeName == null ? null : MODEL_TYPES.get(typeName);
        return type == null ? STRING : type;
    }

    @Override
    public String toString() {
        // Gives the XSD name, e.g. "dateTime", not the constant name.
        return xsdName;
    }
}
