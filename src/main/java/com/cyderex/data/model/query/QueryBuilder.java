package com.cyderex.data.model.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Builds a query on a domain class. Without selected paths the query returns beans; with paths
 * (attribute ids, or role ids and an attribute id joined by dots) it returns rows, preceded by the
 * key unless {@link #selectKey(boolean)} or {@link #distinct(boolean)} says otherwise.
 */
public class QueryBuilder {

    private final String classId;
    private final List<String> selections = new ArrayList<String>();
    private final List<String[]> orders = new ArrayList<String[]>();
    /**
     * The key column is selected by default.
     */
    private boolean selectKey = true;
    private boolean distinct;
    /**
     * -1 means no limit.
     */
    private int maxResults = -1;
    private SelectorBuilder selector;

    private QueryBuilder(String classId) {
        this.classId = classId;
    }

    /**
     * Starts a query.
     * @param classId the id of the queried class
     * @return the builder
     */
    public static QueryBuilder from(String classId) {
        return new QueryBuilder(classId);
    }

    /**
     * Limits the number of rows.
     * @param value the maximum
     * @return this builder
     */
    public QueryBuilder maxResults(int value) {
        this.maxResults = value;
        return this;
    }

    /**
     * Adds selected paths.
     * @param paths the paths
     * @return this builder
     */
    public QueryBuilder select(String... paths) {
        return select(Arrays.asList(paths));
    }

    /**
     * Adds selected paths.
     * @param paths the paths
     * @return this builder
     */
    public QueryBuilder select(Collection<String> paths) {
        // A path already selected is skipped and keeps its first position.
        for (String path : paths) {
            if (!selections.contains(path)) {
                selections.add(path);
            }
        }
        return this;
    }

    /**
     * Tells whether the key comes first in the selected rows (true by default).
     * @param value the flag
     * @return this builder
     */
    public QueryBuilder selectKey(boolean value) {
        this.selectKey = value;
        return this;
    }

    /**
     * Tells whether duplicate rows are dropped.
     * @param value the flag
     * @return this builder
     */
    public QueryBuilder distinct(boolean value) {
        this.distinct = value;
        return this;
    }

    /**
     * Adds a sort path.
     * @param path the attribute path
     * @param ascending the direction
     * @return this builder
     */
    public QueryBuilder orderBy(String path, boolean ascending) {
        // Sorts apply in the order added. The same path may be added more than once.
        orders.add(new String[] {path, ascending ? "asc" : "desc"});
        return this;
    }

    /**
     * Returns the selector of the query.
     * @return the selector
     */
    public SelectorBuilder selector() {
        // The selector is created on first use. Without it the query has no where clause.
        if (selector == null) {
            selector = new SelectorBuilder();
        }
        return selector;
    }

    /**
     * Builds the query.
     * @return the query
     */
    public Query build() {
        // The lists are copied, so later builder calls do not change this query. The selector is
        // shared, though, so conditions added to it later reach this query too.
        return new Query(classId, new ArrayList<String>(selections), selectKey, distinct, maxResults, selector,
                new ArrayList<String[]>(orders), false);
    }
}
