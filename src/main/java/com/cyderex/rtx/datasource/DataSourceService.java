package com.cyderex.rtx.datasource;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DatabaseDataSourceModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.model.ModelService;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtime service of a data source of the domain model.
 */
public abstract class DataSourceService {
    /**
     * Shared by every module and keyed "modelId:dataSourceId". All access goes through the
     * synchronized static methods, which hold the class lock.
     */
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
     * Returns the data source, opening it on first call.
     * @return the data source
     * @throws DataException if it cannot be opened
     */
    public abstract DataSource getDataSource() throws DataException;

    /**
     * Releases the connections of the data source.
     */
    protected abstract void close();

    /**
     * Closes the data sources of a model, when its module stops.
     * @param ms the model service
     */
    public static synchronized void closeAll(ModelService ms) {
        // The trailing colon keeps model "crm" from matching the keys of model "crm2", such as
        // "crm2:main".
        String prefix = ms.getModelId() + ":";
        for (java.util.Iterator<Map.Entry<String, DataSourceService>> i = SERVICES.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, DataSourceService> entry = i.next();
            if (entry.getKey().startsWith(prefix)) {
                entry.getValue().close();
                // Removing through the iterator avoids ConcurrentModificationException. The next
                // get for this key then builds a new service.
                i.remove();
            }
        }
    }

    /**
     * Returns the service of a data source of a model, creating it on first call.
     * @param dataSourceId the data source id
     * @param ms the model service
     * @return the data source service
     * @throws RTXException if the model has no such database data source
     */
    public static synchronized DataSourceService get(String dataSourceId, ModelService ms) throws RTXException {
        // For example, model "crm" and data source "main" give the key "crm:main".
        String key = ms.getModelId() + ":" + dataSourceId;
        DataSourceService service = SERVICES.get(key);
        if (service == null) {
            for (DataSourceModel model : ms.getDomainModel().getDataSourceModels()) {
                // The id must match and the model must be a database data source. The loop does
                // not stop, so when several match, the last one is used.
                if (model.getId().equals(dataSourceId) && model instanceof DatabaseDataSourceModel) {
                    service = new HibernateService((DatabaseDataSourceModel) model, ms);
                }
            }
            if (service == null) {
                // Also thrown when the id names a data source that is not a database one. Nothing
                // is cached, so the next call searches again.
                throw new RTXException("Unknown database data source '" + dataSourceId + "'");
            }
            SERVICES.put(key, service);
        }
        return service;
    }

    /**
     * Returns the service of a data source of a module.
     * @param dataSourceId the data source id
     * @param rtx the runtime manager
     * @return the data source service
     * @throws RTXException if the model has no such database data source
     */
    public static DataSourceService get(String dataSourceId, RTXManager rtx) throws RTXException {
        return get(dataSourceId, rtx.getModelService());
    }

    /**
     * Returns the service of a data source of a module.
     * @param dataSourceModel the data source model
     * @param rtx the runtime manager
     * @return the data source service
     * @throws RTXException if the model has no such database data source
     */
    public static DataSourceService get(DataSourceModel dataSourceModel, RTXManager rtx) throws RTXException {
        if (dataSourceModel == null) {
            // Reported explicitly so that a class with no data source gives a clear error rather
            // than a NullPointerException.
            throw new RTXException("The domain class has no data source");
        }
        return get(dataSourceModel.getId(), rtx.getModelService());
    }
}
