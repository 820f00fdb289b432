package com.cyderex.data.query;

import java.util.HashMap;
import java.util.Map;

/**
 * A query context held in a map.
 */
public class DefaultQueryContext implements QueryContext {

    /**
     * HashMap keeps null values, so after set(name, null) containsKey is true while get returns
     * null.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Returns a new empty context.
     * @return the context
     */
    public static DefaultQueryContext createNew() {
        return new DefaultQueryContext();
    }

    public DefaultQueryContext set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public boolean containsKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
