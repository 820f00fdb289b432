package com.cyderex.rtx.events;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event: its result code and the values of its parameters.
 */
public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The result code. */
    public final String resultCode;
    /**
     * Keeps the order in which parameters were first set. Parameters are equal by id, so setting
     * the same id again replaces the value and keeps its place.
     */
    private final Map<EventParameter, Object> parameters = new LinkedHashMap<EventParameter, Object>();

    /**
     * Constructor.
     * @param resultCode the result code
     */
    public Event(String resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Sets the value of a parameter.
     * @param parameter the parameter
     * @param value the value
     */
    public void setParameter(EventParameter parameter, Object value) {
        parameters.put(parameter, value);
    }

    /**
     * Returns the parameter values.
     * @return the values by parameter
     */
    public Map<EventParameter, Object> getParameters() {
        // A read-only view: later setParameter calls show through it. The map is serialized with
        // the event, so every value must be Serializable.
        return Collections.unmodifiableMap(parameters);
    }
}
