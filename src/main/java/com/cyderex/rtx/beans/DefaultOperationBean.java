package com.cyderex.rtx.beans;

import java.util.HashMap;

/**
 * The result bean of an operation: its result code and its output values, by name.
 */
public class DefaultOperationBean extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Returns the result code.
     * @return the result code
     */
    public String getResultCode() {
        // A non-String put under "resultCode" through the map methods makes this cast throw
        // ClassCastException.
        return (String) get("resultCode");
    }

    /**
     * Sets the result code.
     * @param resultCode the result code
     */
    public void setResultCode(String resultCode) {
        put("resultCode", resultCode);
    }

    /**
     * Returns a value.
     * @param key the name
     * @return the value, or null
     */
    public Object safeGet(String key) {
        return get(key);
    }
}
