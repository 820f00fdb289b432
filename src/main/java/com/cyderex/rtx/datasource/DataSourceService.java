package com.cyderex.rtx.datasource;

import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DatabaseDataSourceModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.model.ModelService;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtime service of a data source of the domain model.
 */
public abstract class DataSourceService {
    private static final Map<String, DataSourceService> SERVICES = new HashMap<String, DataSourceService>();

    private final DataSourceModel dataSourceModel;

    /**
     * Constructor.
     * @param dataSourceModel the data source model
     */
    protected DataSourceService(DataSourceModel dataSourceModel) {
        this.dataSourceModel = dataSourceModel;
    }

    /**
     * Returns the data source model.
     * @return the model
     */
    public DataSourceModel getDataSourceModel() {
        return dataSourceModel;
    }

    /**
     * Returns the service of a data source of a model, creating it on first call.
     * @param dataSourceId the data source id
     * @param ms the model service
     * @return the data source service
     * @throws RTXException if the model has no such database data source
     */
    public static synchronized DataSourceService get(String dataSourceId, ModelService ms) throws RTXException {
        String key = ms.getModelId() + ":" + dataSourceId;
        DataSourceService service = SERVICES.get(key);
        if (service == null) {
            for (DataSourceModel model : ms.getDomainModel().getDataSourceModels()) {
                if (model.getId().equals(dataSourceId) && model instanceof DatabaseDataSourceModel) {
                    service = new HibernateService((DatabaseDataSourceModel) model);
                }
            }
            if (service == null) {
                throw new RTXException("Unknown database data source '" + dataSourceId + "'");
            }
            SERVICES.put(key, service);
        }
        return service;
    }
}
