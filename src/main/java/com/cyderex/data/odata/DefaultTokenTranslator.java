package com.cyderex.data.odata;

import com.cyderex.data.DataException;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;

/**
 * Translates the property names of a filter or sort into the attribute ids of a class.
 */
public class DefaultTokenTranslator {

    private final ClassModel classModel;

    /**
     * Constructor.
     * @param classModel the queried class
     */
    public DefaultTokenTranslator(ClassModel classModel) {
        this.classModel = classModel;
    }

    /**
     * Returns the attribute id of a property name (or of an attribute id).
     * @param token the property name
     * @return the attribute id
     * @throws DataException if the class has no such attribute
     */
    public String translate(String token) throws DataException {
        // Property names are tried before attribute ids. A token that is one attribute's property
        // name and another's id maps to the first.
        for (AttributeModel attribute : classModel.getAttributes()) {
            if (attribute.getPropertyName().equals(token)) {
                return attribute.getId();
            }
        }
        if (classModel.getAttributeModel(token) != null) {
            return token;
        }
        // The message uses the class name, not its id.
        throw new DataException("Unknown property '" + token + "' of " + classModel.getName());
    }
}
