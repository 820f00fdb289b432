package com.cyderex.data.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * A domain class: its attributes, its key, its outgoing association roles, its table and data
 * source (see {@link DomainModel} for its XML form). Its objects are beans of a class generated
 * from the model, whose simple name is the class name.
 */
public class ClassModel {

    private final DomainModel domainModel;
    private final String id;
    private final String name;
    private final String table;
    private final DataSourceModel dataSourceModel;
    private final List<AttributeModel> attributes = new ArrayList<AttributeModel>();
    private final List<AssociationRoleModel> outgoingRoles = new ArrayList<AssociationRoleModel>();

    ClassModel(DomainModel domainModel, Element element) {
        this.domainModel = domainModel;
        this.id = element.attributeValue("id");
        this.name = element.attributeValue("name", id);
        // The name becomes the simple name of a generated bean class, so it must be a Java
        // identifier. For example, "User" passes and "User Role" fails.
        if (!name.matches("[A-Za-z_$][\\w$]*")) {
            throw new IllegalArgumentException("The name of class " + id + " is not a Java identifier");
        }
        this.table = element.attributeValue("table", id);
        // Without a dataSource attribute, the first data source of the model is taken. With no
        // data sources, or an unmatched id, this is null. Data sources are read before classes, so
        // they can be found here.
        this.dataSourceModel = domainModel.findDataSource(element.attributeValue("dataSource"));
        for (Object child : element.elements("Attribute")) {
            Element attribute = (Element) child;
            // The type match is exact: only "blob" makes a BlobAttributeModel, which
            // getBlobAttributes relies on.
            attributes.add("blob".equals(attribute.attributeValue("type"))
                    ? new BlobAttributeModel(this, attribute) : new AttributeModel(this, attribute));
        }
        // Exactly one attribute must have key="true". Zero keys, or two, fail the load.
        if (getKeyAttributes().size() != 1) {
            throw new IllegalArgumentException("Class " + id + " must have one key attribute");
        }
    }

    /**
     * DomainModel calls this for each role whose source is this class, once all classes exist.
     */
    void addOutgoingRole(AssociationRoleModel role) {
        outgoingRoles.add(role);
    }

    /** @return the class id, unique in the domain model */
    public String getId() {
        return id;
    }

    /** @return the class name, the simple name of its bean class */
    public String getName() {
        return name;
    }

    /** @return the name and the id, for messages */
    public String getNameAndId() {
        return name + " (" + id + ")";
    }

    /** @return the domain model */
    public DomainModel getDomainModel() {
        return domainModel;
    }

    /** @return the data source holding the objects, or null when the model has none */
    public DataSourceModel getDataSourceModel() {
        return dataSourceModel;
    }

    /** @return the table */
    public String getTable() {
        return table;
    }

    /**
     * Returns the class of the beans, generated from the model on first call.
     * @return the bean class
     */
    public Class<?> getBeanClass() {
        return domainModel.getBeanClass(this);
    }

    /** @return the attributes, in model order */
    public List<AttributeModel> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    /**
     * Returns an attribute of the class.
     * @param attributeId the attribute id
     * @return the attribute, or null
     */
    public AttributeModel getAttributeModel(String attributeId) {
        for (AttributeModel attribute : attributes) {
            if (attribute.getId().equals(attributeId)) {
                return attribute;
            }
        }
        return null;
    }

    /** @return the key attributes (one) */
    public List<AttributeModel> getKeyAttributes() {
        // Builds a new list on every call. After construction it always holds exactly one
        // attribute.
        List<AttributeModel> keys = new ArrayList<AttributeModel>();
        for (AttributeModel attribute : attributes) {
            if (attribute.isKey()) {
                keys.add(attribute);
            }
        }
        return keys;
    }

    /** @return the ids of the key attributes */
    public List<String> getKeyAttributeIds() {
        List<String> ids = new ArrayList<String>();
        for (AttributeModel attribute : getKeyAttributes()) {
            ids.add(attribute.getId());
        }
        return ids;
    }

    /** @return the BLOB attributes */
    public List<BlobAttributeModel> getBlobAttributes() {
        List<BlobAttributeModel> blobs = new ArrayList<BlobAttributeModel>();
        for (AttributeModel attribute : attributes) {
            if (attribute instanceof BlobAttributeModel) {
                blobs.add((BlobAttributeModel) attribute);
            }
        }
        return blobs;
    }

    /** @return the roles leading from this class */
    public List<AssociationRoleModel> getOutgoingRoles() {
        return Collections.unmodifiableList(outgoingRoles);
    }

    /**
     * Returns the attribute that plays a special part (createTimestamp, updateTimestamp).
     * @param specialId the special id
     * @param inherited whether to look in superclasses too (classes have none)
     * @return the attribute, or null
     */
    public AttributeModel getSpecialAttributeModel(String specialId, boolean inherited) {
        // The first attribute with that special id wins. The inherited flag does not change the
        // search.
        for (AttributeModel attribute : attributes) {
            if (specialId.equals(attribute.getSpecialId())) {
                return attribute;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getNameAndId();
    }
}
