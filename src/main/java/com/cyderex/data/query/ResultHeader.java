package com.cyderex.data.query;

import com.cyderex.data.model.AttributeModel;

/**
 * A column of a query result: the selected attribute path and its attribute.
 */
public class ResultHeader {

    /**
     * Example: "customer.name" is attribute name reached through role customer. A plain attribute
     * id has no dot.
     */
    private final String id;
    private final AttributeModel attributeModel;

    /**
     * Constructor.
     * @param id the selected path (an attribute id, or role ids and an attribute id joined by dots)
     * @param attributeModel the attribute
     */
    public ResultHeader(String id, AttributeModel attributeModel) {
        this.id = id;
        this.attributeModel = attributeModel;
    }

    /** @return the selected path */
    public String getId() {
        return id;
    }

    /** @return the type of the column's values */
    public AttributeModel.Type getType() {
        // Needs a non-null attribute; the constructor does not check it.
        return attributeModel.getType();
    }

    /** @return the attribute */
    public AttributeModel getAttributeModel() {
        return attributeModel;
    }

    @Override
    public String toString() {
        return id;
    }
}
