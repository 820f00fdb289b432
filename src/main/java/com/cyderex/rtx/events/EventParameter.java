package com.cyderex.rtx.events;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

/**
 * A parameter that an event carries.
 */
public final class EventParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The parameter id. */
    public final String id;
    /** The parameter name, which matches the parameters of the catching event. */
    public final String name;

    /**
     * Constructor.
     * @param id the id
     * @param name the name
     */
    public EventParameter(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by id only; the name is ignored. Two parameters with the same id and
        // different names therefore replace each other as keys of an event's map. Two null ids are
        // equal.
        return obj instanceof EventParameter && ObjectUtils.equals(id, ((EventParameter) obj).id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals.
        return ObjectUtils.hashCode(id);
    }

    @Override
    public String toString() {
        return name + "[" + id + "]";
    }
}
