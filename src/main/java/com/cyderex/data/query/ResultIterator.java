package com.cyderex.data.query;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The rows of a query result with their headers. A row is an Object[] when several columns are
 * selected, the value alone when one is, the bean when none is.
 * @param <T> the row type
 */
public class ResultIterator<T> implements Iterator<T> {

    private final List<ResultHeader> headers;
    private final Iterator<T> rows;

    /**
     * Constructor.
     * @param headers the headers
     * @param rows the rows
     */
    public ResultIterator(List<ResultHeader> headers, Iterator<T> rows) {
        this.headers = headers;
        this.rows = rows;
    }

    /** @return the headers, empty when beans are selected */
    public List<ResultHeader> getHeaders() {
        // A read-only view of the list given to the constructor, so changes its owner makes still
        // show through.
        return Collections.unmodifiableList(headers);
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public T next() {
        return rows.next();
    }

    public void remove() {
        // Removing is refused whatever the underlying row iterator allows.
        throw new UnsupportedOperationException();
    }
}
