package com.cyderex.data.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads query results.
 */
public final class ResultAdapter {

    private ResultAdapter() {
    }

    /**
     * Returns a row as a map from its header ids to its values.
     * @param headers the headers
     * @param row the row
     * @return the map
     */
    public static Map<Object, Object> toMap(List<ResultHeader> headers, Object[] row) {
        Map<Object, Object> map = new LinkedHashMap<Object, Object>();
        // Stops at the shorter of headers and row. A repeated header id keeps its first position
        // but takes the later value.
        for (int i = 0; i < headers.size() && i < row.length; i++) {
            map.put(headers.get(i).getId(), row[i]);
        }
        return map;
    }

    /**
     * Returns the first value of a result (a count) as a long.
     * @param result the result
     * @param defaultValue the value for an empty result or a non-number
     * @return the number
     */
    public static long toLong(List<?> result, long defaultValue) {
        if (result == null || result.isEmpty()) {
            return defaultValue;
        }
        Object value = result.get(0);
        // A row of several columns holds the count in its first cell. An empty array stays as it
        // is and so yields the default.
        if (value instanceof Object[] && ((Object[]) value).length > 0) {
            value = ((Object[]) value)[0];
        }
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }
}
