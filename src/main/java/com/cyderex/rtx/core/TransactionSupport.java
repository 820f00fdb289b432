package com.cyderex.rtx.core;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSource;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

/**
 * A transaction around a unit of work of a request: the data-source sessions opened with
 * {@link #getTransactionHandler} between begin and commit (or rollback) are committed (or rolled
 * back) and closed together.
 */
public class TransactionSupport {

    /**
     * Prefixed with the class name so the key cannot clash with other request-scoped values.
     */
    private static final String HANDLER_KEY = TransactionSupport.class.getName() + ".HANDLER";

    private final NavigationContext context;

    /**
     * Constructor.
     * @param context the navigation context of the request
     */
    public TransactionSupport(NavigationContext context) {
        this.context = context;
    }

    /**
     * Begins the unit of work, rolling back one left open in the request.
     */
    public void beginTransaction() {
        // Rolls back a unit of work that was begun and never ended, so its sessions are not left
        // open when the new handler replaces it.
        rollbackTransaction();
        // Kept in request scope, so each request has its own handler, and getTransactionHandler
        // finds it there.
        context.set(HANDLER_KEY, new DataSource.TransactionHandler(), Scope.REQUEST);
    }

    /**
     * Commits the unit of work; does nothing when none has begun.
     * @throws DataException if a commit fails (the other sessions are rolled back)
     */
    public void commitTransaction() throws DataException {
        // The handler is detached before commit, so a failed commit is neither committed nor
        // rolled back again by a later call. A second commit does nothing.
        DataSource.TransactionHandler handler = take();
        if (handler != null) {
            handler.commit();
        }
    }

    /**
     * Rolls back the unit of work; does nothing when none has begun.
     */
    public void rollbackTransaction() {
        DataSource.TransactionHandler handler = take();
        if (handler != null) {
            handler.rollback();
        }
    }

    /**
     * Returns the unit of work of a request.
     * @param context the navigation context of the request
     * @return the handler, or null when no transaction has begun
     */
    public static DataSource.TransactionHandler getTransactionHandler(NavigationContext context) {
        return (DataSource.TransactionHandler) context.get(HANDLER_KEY, Scope.REQUEST);
    }

    private DataSource.TransactionHandler take() {
        DataSource.TransactionHandler handler = getTransactionHandler(context);
        if (handler != null) {
            // After this, getTransactionHandler returns null until the next beginTransaction.
            context.set(HANDLER_KEY, null, Scope.REQUEST);
        }
        return handler;
    }
}
