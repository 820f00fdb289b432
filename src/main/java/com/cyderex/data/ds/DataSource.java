package com.cyderex.data.ds;

import com.cyderex.data.DataException;
import com.cyderex.data.cache.DomainClassCache;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DomainModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;

/**
 * A database of the domain model, reached through a Hibernate session factory whose entities are
 * the domain classes stored in it.
 */
public class DataSource {

    private final DataSourceModel dataSourceModel;
    private final DomainModel domainModel;
    private final SessionFactory sessionFactory;
    private final DomainClassCache.Provider caches;

    /**
     * Constructor.
     * @param dataSourceModel the data source model
     * @param domainModel the domain model
     * @param sessionFactory the session factory
     * @param caches the caches emptied when a transaction that changed data commits, or null
     */
    public DataSource(DataSourceModel dataSourceModel, DomainModel domainModel, SessionFactory sessionFactory,
            DomainClassCache.Provider caches) {
        this.dataSourceModel = dataSourceModel;
        this.domainModel = domainModel;
        this.sessionFactory = sessionFactory;
        this.caches = caches;
    }

    /** @return the data source model */
    public DataSourceModel getDataSourceModel() {
        return dataSourceModel;
    }

    /** @return the domain model */
    public DomainModel getDomainModel() {
        return domainModel;
    }

    /**
     * Opens a session with its own transaction, which the caller commits and closes.
     * @return the session
     * @throws DataException if the database cannot be reached
     */
    public DataSourceSession openSession() throws DataException {
        // With no handler, each call opens a new session with its own transaction.
        return openSession(null);
    }

    /**
     * Opens a session within a unit of work: the handler's session of this data source, opened on
     * first call, that the handler commits or rolls back and closes.
     * @param handler the unit of work, or null for a session with its own transaction
     * @return the session
     * @throws DataException if the database cannot be reached
     */
    public DataSourceSession openSession(TransactionHandler handler) throws DataException {
        if (handler != null) {
            // At most one session per data source per handler. Repeated calls return the same
            // session, so the work shares one transaction.
            DataSourceSession session = handler.sessions.get(this);
            if (session == null) {
                session = new DataSourceSession(this, sessionFactory, handler);
                handler.sessions.put(this, session);
            }
            return session;
        }
        return new DataSourceSession(this, sessionFactory, null);
    }

    /**
     * Empties the caches of every class of the provider, not only the changed ones. Does nothing
     * when no provider was given.
     */
    void changed() {
        if (caches != null) {
            caches.invalidateAll();
        }
    }

    /**
     * A unit of work over data sources: one session per data source, committed or rolled back
     * together, then closed.
     */
    public static final class TransactionHandler {
        /**
         * Keeps opening order, so commit and rollback go through sessions in the order they were
         * opened.
         */
        private final Map<DataSource, DataSourceSession> sessions = new LinkedHashMap<DataSource, DataSourceSession>();

        /**
         * Returns the open session of a data source.
         * @param dataSourceModel the data source model
         * @return the session, or null when none is open
         */
        public DataSourceSession getSession(DataSourceModel dataSourceModel) {
            for (Map.Entry<DataSource, DataSourceSession> entry : sessions.entrySet()) {
                // Compares models by identity; an equal but distinct model does not match.
                if (entry.getKey().dataSourceModel == dataSourceModel) {
                    return entry.getValue();
                }
            }
            return null;
        }

        /**
         * Commits the sessions and closes them; if a commit fails, rolls back the others.
         * @throws DataException if a commit fails
         */
        public void commit() throws DataException {
            // Copied and cleared first, so the handler holds no sessions afterwards, even if a
            // commit fails. A second commit does nothing.
            List<DataSourceSession> open = new ArrayList<DataSourceSession>(sessions.values());
            sessions.clear();
            try {
                while (!open.isEmpty()) {
                    // A session leaves the list only after its commit succeeds. Example: with A, B
                    // and C, if B's commit fails, A stays committed and closed, while B and C are
                    // rolled back.
                    open.get(0).commitTransaction();
                    open.remove(0).closeSession();
                }
            } finally {
                // Empty after full success, so this only runs for the failing session and those
                // after it. The commit's exception still propagates.
                for (DataSourceSession session : open) {
                    session.rollbackTransaction();
                    session.closeSession();
                }
            }
        }

        /**
         * Rolls back the sessions and closes them.
         */
        public void rollback() {
            // Rolls back in opening order.
            for (DataSourceSession session : sessions.values()) {
                session.rollbackTransaction();
                session.closeSession();
            }
            sessions.clear();
        }
    }
}
