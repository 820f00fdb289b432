package com.cyderex.rtx.model;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * A parameter kept in the session context (UserCtxParam, RoleCtxParam, ...), as the model declares it.
 */
public class SessionParameter implements Serializable {
    /**
     * Kept fixed so serialized instances stay readable for as long as the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** The parameter id. */
    public final String id;
    /** The parameter name. */
    public final String name;
    /** The id of the domain class of the parameter's value, or null. */
    public final String classModelId;
    /** The id of the service data provider of the cookie that keeps the parameter, or null. */
    public final String cookieStorageProvider;
    /** Whether URLs carry the parameter. */
    public final boolean url;

    /**
     * Creates a session parameter from its model element.
     * @param element the SessionParameter element
     */
    public SessionParameter(Element element) {
        this.id = element.attributeValue("id");
        // The name defaults to the id when the element has no name attribute.
        this.name = element.attributeValue("name", id);
        this.classModelId = element.attributeValue("classModelId");
        this.cookieStorageProvider = element.attributeValue("cookieStorageProvider");
        // Only the exact lowercase "true" makes URLs carry the parameter.
        this.url = "true".equals(element.attributeValue("url"));
    }
}
