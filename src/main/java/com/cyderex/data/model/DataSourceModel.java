package com.cyderex.data.model;

import java.util.Properties;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A data source of the domain model.
 */
public class DataSourceModel {

    private final String id;
    private final Properties customProperties = new Properties();

    /**
     * Constructor.
     * @param element the DataSource element
     */
    public DataSourceModel(Element element) {
        this.id = element.attributeValue("id");
        // Every attribute of the element is kept, including id and type. Subclasses read settings
        // such as url by their XML attribute name.
        for (Object attribute : element.attributes()) {
            customProperties.setProperty(((Attribute) attribute).getName(), ((Attribute) attribute).getValue());
        }
    }

    /**
     * Returns the data source id.
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Returns a property of the data source element.
     * @param name the property name
     * @return the value, or null
     */
    public String getCustomProperty(String name) {
        return customProperties.getProperty(name);
    }
}
