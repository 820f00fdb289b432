package com.cyderex.rtx.ws;

/**
 * A query string parameter of a REST operation: the request parameter of that name (or id) is
 * set in the request context under the id.
 */
public class QueryStringParameter {

    private final String id;
    private final String name;
    private final String description;

    /**
     * Constructor.
     * @param id the id, the key of the value in the request context
     * @param name the name of the parameter in the query string
     * @param description the description, or null
     */
    public QueryStringParameter(String id, String name, String description) {
        // The value is read from the query string by name (or id) and stored in the request
        // context under id. There are no null checks.
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the id.
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the name in the query string.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the description.
     * @return the description, or null
     */
    public String getDescription() {
        return description;
    }
}
