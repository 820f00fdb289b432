package com.cyderex.data.query;

import com.cyderex.data.DataException;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;

/**
 * A window of the rows of a query: from a position, at most a number of rows.
 */
public class ScrollableQuery extends Query {

    private final Query wrappedQuery;
    private int position;
    private int maxResults = -1;

    /**
     * Constructor.
     * @param query the query
     */
    public ScrollableQuery(Query query) {
        super(query);
        this.wrappedQuery = query;
    }

    /** @return the query */
    public Query getWrappedQuery() {
        return wrappedQuery;
    }

    /**
     * Sets the index of the first row; a negative index means 0.
     * @param value the index
     */
    public void setPosition(int value) {
        // Clamped, so Hql never gets a negative first row.
        this.position = Math.max(0, value);
    }

    /**
     * Sets the maximum number of rows.
     * @param value the maximum, -1 for all
     */
    public void setMaxResults(int value) {
        // Not clamped: any value is handed to Hql as it is, with -1 meaning no limit.
        this.maxResults = value;
    }

    @Override
    public Hql toHql(DomainModel dm, QueryContext context) throws DataException {
        Hql hql = super.toHql(dm, context);
        // Set after the wrapped query builds its Hql, so this window replaces any first row and
        // limit set there.
        hql.firstResult = position;
        hql.maxResults = maxResults;
        return hql;
    }
}
