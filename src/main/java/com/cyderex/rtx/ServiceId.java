package com.cyderex.rtx;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

/**
 * The id of a service in a model of the application.
 */
public final class ServiceId implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The model id, null for the current model. */
    public final String modelId;
    /** The service id. */
    public final String id;

    /**
     * Creates the id of a service, written as id or modelId.id.
     * @param qualifiedId the id
     */
    public ServiceId(String qualifiedId) {
        // The first dot splits the model id from the service id: "crm.orders.list" gives model
        // "crm" and id "orders.list". A leading dot (index 0) gives no model id, so ".x" stays the
        // id ".x". A null argument throws NullPointerException.
        this(qualifiedId.indexOf('.') > 0 ? qualifiedId.substring(0, qualifiedId.indexOf('.')) : null,
                qualifiedId.indexOf('.') > 0 ? qualifiedId.substring(qualifiedId.indexOf('.') + 1) : qualifiedId);
    }

    /**
     * Constructor.
     * @param modelId the model id
     * @param id the service id
     */
    public ServiceId(String modelId, String id) {
        this.modelId = modelId;
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ServiceId && ObjectUtils.equals(modelId, ((ServiceId) obj).modelId)
                && ObjectUtils.equals(id, ((ServiceId) obj).id);
    }

    @Override
    public int hashCode() {
        // A null part hashes as 0, so ServiceId(null, "a") equals ServiceId("a") and has the same
        // hash.
        return ObjectUtils.hashCode(modelId) * 31 + ObjectUtils.hashCode(id);
    }

    @Override
    public String toString() {
        return modelId == null ? id : modelId + "." + id;
    }
}
