package com.cyderex.data.model.query;

import com.cyderex.data.model.DomainModel;

import java.util.ArrayList;

/**
 * The count of the objects that a query selects: its result is one Long.
 */
public class CountQuery extends Query {

    private CountQuery(Query query) {
        // Keeps only the class and selector, with no selection, sorts or limit (-1), since only
        // the number of matches is wanted.
        super(query.classId, new ArrayList<String>(), false, false, -1, query.selector, new ArrayList<String[]>(), true);
    }

    /**
     * Returns the count query of a query.
     * @param query the query
     * @param dm the domain model
     * @return the count query
     * @throws IllegalArgumentException if the queried class is not in the domain model
     */
    public static Query of(Query query, DomainModel dm) {
        // Checked here so that an unknown class fails before any data source is reached.
        if (dm.getClassModel(query.classId) == null) {
            throw new IllegalArgumentException("Unknown class " + query.classId);
        }
        return new CountQuery(query);
    }
}
