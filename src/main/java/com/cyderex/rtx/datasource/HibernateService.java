package com.cyderex.rtx.datasource;

import com.cyderex.data.model.DatabaseDataSourceModel;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * A database data source served through Hibernate.
 */
public class HibernateService extends DataSourceService {

    private SessionFactory sessionFactory;

    /**
     * Constructor.
     * @param model the database data source model
     */
    public HibernateService(DatabaseDataSourceModel model) {
        super(model);
    }

    /**
     * Returns the Hibernate session factory of the data source, building it on first call.
     * @return the session factory
     */
    public synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            DatabaseDataSourceModel model = (DatabaseDataSourceModel) getDataSourceModel();
            Configuration cfg = new Configuration();
            cfg.setProperty("hibernate.connection.url", model.getConnectionUrl());
            cfg.setProperty("hibernate.connection.driver_class", StringUtils.defaultString(model.getDriver()));
            cfg.setProperty("hibernate.connection.username", StringUtils.defaultString(model.getUsername()));
            cfg.setProperty("hibernate.connection.password", StringUtils.defaultString(model.getPassword()));
            if (!StringUtils.isBlank(model.getDialect())) {
                cfg.setProperty("hibernate.dialect", model.getDialect());
            }
            sessionFactory = cfg.buildSessionFactory();
        }
        return sessionFactory;
    }
}
