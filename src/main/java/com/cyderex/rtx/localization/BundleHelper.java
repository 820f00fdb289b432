package com.cyderex.rtx.localization;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DatabaseDataSourceModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.datasource.HibernateService;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

/**
 * The database message bundle of a module: a table (the Localization element's bundleTable,
 * WR_BUNDLE by default) of the module's first database data source, holding a message for each
 * <code>locale.key</code>, kept in step with the ApplicationResources*.properties bundle.
 */
public final class BundleHelper {

    /** Constructor. */
    private BundleHelper() {
    }

    /**
     * Loads the messages of the database bundle.
     * @param rtx the runtime manager
     * @return the messages by locale.key
     * @throws RTXException if the table cannot be read
     */
    public static Map<String, String> loadDatabaseBundleData(final RTXManager rtx) throws RTXException {
        // Keys are locale.key, for example "fr.title".
        final Map<String, String> messages = new HashMap<String, String>();
        withConnection(rtx, new Work() {
            public void execute(Connection connection) throws SQLException {
                Statement statement = connection.createStatement();
                try {
                    ResultSet rows = statement.executeQuery("SELECT LOCALE_KEY, MESSAGE FROM " + table(rtx));
                    while (rows.next()) {
                        messages.put(rows.getString(1), rows.getString(2));
                    }
                } finally {
                    statement.close();
                }
            }
        });
        return messages;
    }

    /**
     * Compares the properties bundle with the database bundle.
     * @param rtx the runtime manager
     * @return the locale.key entries missing from the database, and those it holds that the properties bundle has not
     * @throws RTXException if a bundle cannot be read
     */
    public static ImmutablePair<List<String>, List<String>> computeBundleDifferences(RTXManager rtx) throws RTXException {
        // Missing holds keys only in the properties bundle, invalid holds keys only in the
        // database. A key present in both with different text appears in neither list, so
        // synchronizing never updates changed messages.
        Map<String, String> properties = loadPropertiesBundleData(rtx);
        Map<String, String> database = loadDatabaseBundleData(rtx);
        List<String> missing = new ArrayList<String>(properties.keySet());
        missing.removeAll(database.keySet());
        List<String> invalid = new ArrayList<String>(database.keySet());
        invalid.removeAll(properties.keySet());
        return ImmutablePair.of(missing, invalid);
    }

    /**
     * Stores in the database the messages it misses, and removes those the properties bundle has not.
     * @param rtx the runtime manager
     * @throws RTXException if the database cannot be updated
     */
    public static void synchronizeDatabaseBundleData(final RTXManager rtx) throws RTXException {
        // The differences are read in a session of their own, and the changes are applied in a
        // later one. Insert texts come from this copy of the properties bundle.
        final Map<String, String> properties = loadPropertiesBundleData(rtx);
        final ImmutablePair<List<String>, List<String>> diff = computeBundleDifferences(rtx);
        withConnection(rtx, new Work() {
            public void execute(Connection connection) throws SQLException {
                PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO " + table(rtx) + " (LOCALE_KEY, MESSAGE) VALUES (?, ?)");
                PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table(rtx) + " WHERE LOCALE_KEY = ?");
                try {
                    for (String key : diff.first) {
                        insert.setString(1, key);
                        insert.setString(2, properties.get(key));
                        insert.executeUpdate();
                    }
                    for (String key : diff.second) {
                        delete.setString(1, key);
                        delete.executeUpdate();
                    }
                } finally {
                    insert.close();
                    delete.close();
                }
            }
        });
    }

    /**
     * Wraps RTXException in SQLException so it can be called from Work.execute, which may only
     * throw SQLException.
     */
    private static String table(RTXManager rtx) throws SQLException {
        try {
            return rtx.getLocalizationService().getBundleTable();
        } catch (RTXException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Reads the properties bundle: ApplicationResources.properties for the default locale, and
     * ApplicationResources_&lt;locale&gt;.properties for each locale of the module.
     */
    private static Map<String, String> loadPropertiesBundleData(RTXManager rtx) throws RTXException {
        LocalizationService i18n = rtx.getLocalizationService();
        List<Locale> locales = new ArrayList<Locale>(i18n.getLocales());
        // A module that lists no locales still reads the bundle of its default locale.
        if (locales.isEmpty()) {
            locales.add(i18n.getDefaultLocale());
        }
        Map<String, String> messages = new HashMap<String, String>();
        for (Locale locale : locales) {
            Properties bundle = new Properties();
            // For the default locale the base file is loaded first and the locale file second,
            // into the same Properties. For an en default, ApplicationResources_en.properties
            // overrides keys of ApplicationResources.properties.
            if (locale.equals(i18n.getDefaultLocale())) {
                load(bundle, "ApplicationResources.properties");
            }
            // Locale.toString gives the suffix, so fr_CA reads
            // ApplicationResources_fr_CA.properties. A missing resource is skipped without error.
            load(bundle, "ApplicationResources_" + locale + ".properties");
            for (String key : bundle.stringPropertyNames()) {
                messages.put(locale + "." + key, bundle.getProperty(key));
            }
        }
        return messages;
    }

    private static void load(Properties bundle, String resource) throws RTXException {
        InputStream input = BundleHelper.class.getClassLoader().getResourceAsStream(resource);
        if (input != null) {
            try {
                // Read as UTF-8 rather than the ISO-8859-1 that Properties.load(InputStream)
                // assumes.
                bundle.load(new java.io.InputStreamReader(input, "UTF-8"));
            } catch (java.io.IOException e) {
                throw new RTXException("Unable to read " + resource, e);
            } finally {
                IOUtils.closeQuietly(input);
            }
        }
    }

    /** Runs a work on a connection of the module's first database, creating the table first. */
    private static void withConnection(final RTXManager rtx, final Work work) throws RTXException {
        // The first database data source in model order is used; any later ones are ignored.
        DataSourceModel database = null;
        for (DataSourceModel model : rtx.getModelService().getDomainModel().getDataSourceModels()) {
            if (database == null && model instanceof DatabaseDataSourceModel) {
                database = model;
            }
        }
        if (database == null) {
            throw new RTXException("The model has no database for the message bundle");
        }
        Session session = ((HibernateService) DataSourceService.get(database, rtx)).getSessionFactory().openSession();
        try {
            session.beginTransaction();
            session.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    Statement statement = connection.createStatement();
                    try {
                        // Runs on every call, in the same transaction and before the work. On a
                        // fresh database a load therefore gives an empty map instead of failing.
                        // The database must accept IF NOT EXISTS.
                        statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + table(rtx)
                                + " (LOCALE_KEY VARCHAR(512) PRIMARY KEY, MESSAGE VARCHAR(4000))");
                    } finally {
                        statement.close();
                    }
                    work.execute(connection);
                }
            });
            // Commits only when the table creation and the work both succeed. The session is
            // closed in every case.
            session.getTransaction().commit();
        } catch (RuntimeException e) {
            throw new RTXException("Unable to use the database message bundle", e);
        } finally {
            session.close();
        }
    }
}
