package com.cyderex.rtx.ws;

/**
 * A request header that a REST operation reads.
 */
public class Header {

    private final String name;
    private final String description;

    /**
     * Constructor.
     * @param name the header name
     * @param description the description, or null
     */
    public Header(String name, String description) {
        // Immutable. The name is kept exactly as given, and the description stays null when
        // absent.
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the header name.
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
