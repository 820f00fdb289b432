package com.cyderex.rtx.form;

import java.util.Collections;
import java.util.List;

/**
 * A property of a generated form bean.
 */
public final class FormBeanProperty {

    private final String name;
    private final String type;
    private final boolean autoInit;
    private final List<FormBeanProperty> properties;

    /**
     * Creates a property; an indexed property holds the properties of its rows.
     * @param name the property name
     * @param type the Java type, or null for the default (String, or the row list when indexed)
     * @param autoInit whether the generated bean creates the value when it is created
     * @param properties the row properties of an indexed property, or null
     */
    public FormBeanProperty(String name, String type, boolean autoInit, List<FormBeanProperty> properties) {
        this.name = name;
        this.type = type;
        this.autoInit = autoInit;
        // The list is kept as given, not copied. An empty list still marks the property as
        // indexed; only null does not.
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isAutoInit() {
        return autoInit;
    }

    /**
     * Tells whether the property holds rows.
     * @return true for an indexed property
     */
    public boolean isIndexed() {
        return properties != null;
    }

    /**
     * Returns the row properties.
     * @return the properties, empty when not indexed
     */
    public List<FormBeanProperty> getProperties() {
        // Returns the stored list itself when indexed.
        return properties == null ? Collections.<FormBeanProperty>emptyList() : properties;
    }
}
