package com.cyderex.data.model;

import org.dom4j.Element;

/**
 * A relational database data source: its JDBC connection and its SQL dialect.
 */
public class DatabaseDataSourceModel extends DataSourceModel {

    /**
     * Constructor.
     * @param element the DataSource element
     */
    public DatabaseDataSourceModel(Element element) {
        // All settings come from the element's attributes through getCustomProperty. Each getter
        // returns null when its attribute is absent, for example an omitted dialect.
        super(element);
    }

    /**
     * Returns the JDBC URL.
     * @return the URL
     */
    public String getConnectionUrl() {
        return getCustomProperty("url");
    }

    /**
     * Returns the JDBC driver class.
     * @return the driver class name
     */
    public String getDriver() {
        return getCustomProperty("driver");
    }

    /**
     * Returns the database user.
     * @return the user name
     */
    public String getUsername() {
        return getCustomProperty("username");
    }

    /**
     * Returns the database password.
     * @return the password
     */
    public String getPassword() {
        return getCustomProperty("password");
    }

    /**
     * Returns the Hibernate dialect class.
     * @return the dialect class name
     */
    public String getDialect() {
        return getCustomProperty("dialect");
    }
}
