package com.cyderex.data.model;

import com.cyderex.rtx.model.ModelService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * The domain model of a module: its data sources.
 */
public class DomainModel {

    private final List<DataSourceModel> dataSourceModels = new ArrayList<DataSourceModel>();

    /**
     * Constructor.
     * @param element the DomainModel element, or null for an empty domain model
     */
    public DomainModel(Element element) {
        if (element != null) {
            for (Object child : element.elements("DataSource")) {
                Element ds = (Element) child;
                dataSourceModels.add("database".equals(ds.attributeValue("type"))
                        ? new DatabaseDataSourceModel(ds) : new DataSourceModel(ds));
            }
        }
    }

    /**
     * Returns the data sources.
     * @return the data source models
     */
    public List<DataSourceModel> getDataSourceModels() {
        return Collections.unmodifiableList(dataSourceModels);
    }

    /**
     * Counts the users of the application.
     * @param ms the model service
     * @return the number of users, 0 without a user class
     */
    public int getUserCount(ModelService ms) {
        return 0;
    }
}
