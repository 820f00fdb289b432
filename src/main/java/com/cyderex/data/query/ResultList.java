package com.cyderex.data.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The rows of a query result with their headers (see {@link ResultIterator}).
 * @param <T> the row type
 */
public class ResultList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    private final List<ResultHeader> headers;

    /**
     * Constructor.
     * @param headers the headers
     * @param rows the rows
     */
    public ResultList(List<ResultHeader> headers, Collection<T> rows) {
        super(rows);
        // Copied, so later changes to the caller's header list do not reach this result.
        this.headers = new ArrayList<ResultHeader>(headers);
    }

    /**
     * Joins the rows of lists of the same query.
     * @param lists the lists
     */
    @SafeVarargs
    public ResultList(ResultList<T>... lists) {
        this.headers = new ArrayList<ResultHeader>();
        for (ResultList<T> list : lists) {
            // Headers come from the first list that has any; the headers of later lists are not
            // compared.
            if (headers.isEmpty()) {
                headers.addAll(list.getHeaders());
            }
            // Rows are appended in the order of the lists.
            addAll(list);
        }
    }

    /** @return the headers, empty when beans are selected */
    public List<ResultHeader> getHeaders() {
        return Collections.unmodifiableList(headers);
    }
}
