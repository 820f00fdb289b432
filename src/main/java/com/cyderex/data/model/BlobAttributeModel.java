package com.cyderex.data.model;

import org.dom4j.Element;

/**
 * An attribute whose values are BLOBs, kept as files in the BLOB directory of the domain model.
 */
public class BlobAttributeModel extends AttributeModel {

    private final String blobDefaultName;

    /**
     * ClassModel builds this only for attributes whose type is exactly "blob". blobDefaultName
     * stays null when defaultName is absent.
     */
    BlobAttributeModel(ClassModel parentClass, Element element) {
        super(parentClass, element);
        this.blobDefaultName = element.attributeValue("defaultName");
    }

    /**
     * Returns the name given to a stored BLOB that has none.
     * @return the name, or null
     */
    public String getBlobDefaultName() {
        return blobDefaultName;
    }
}
