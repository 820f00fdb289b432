package com.cyderex.data.model;

import org.dom4j.Element;

/**
 * One end of a relationship between two domain classes: the role leads from its source class to
 * its target class, and its inverse role leads back (see {@link DomainModel} for its XML form).
 */
public class AssociationRoleModel {

    private final String id;
    private final String name;
    private final String propertyName;
    private final ClassModel sourceClassModel;
    private final ClassModel targetClassModel;
    private final Cardinality maxCard;
    private final String column;
    private final String table;
    private final boolean owner;
    private AssociationRoleModel inverseRole;

    /**
     * Relationships are read after every class, so that the "from" and "to" lookups can succeed.
     * This constructor does not set the inverse role; it stays null until DomainModel links both
     * ends.
     */
    AssociationRoleModel(Element element, DomainModel dm, String table, boolean first) {
        this.id = element.attributeValue("id");
        this.name = element.attributeValue("name", id);
        this.propertyName = DomainModel.propertyName(element.attributeValue("property"), name);
        this.sourceClassModel = dm.requireClass(element.attributeValue("from"), id);
        this.targetClassModel = dm.requireClass(element.attributeValue("to"), id);
        // Only the exact text "1" gives SINGLE. A missing maxCard defaults to "N", and any other
        // text is also MULTIPLE.
        this.maxCard = "1".equals(element.attributeValue("maxCard", "N")) ? Cardinality.SINGLE : Cardinality.MULTIPLE;
        this.column = element.attributeValue("column", id);
        this.table = table;
        // Only the first Role element of a relationship gets true. isOwner uses this flag only
        // when both ends have the same cardinality.
        this.owner = first;
    }

    void setInverseRole(AssociationRoleModel inverseRole) {
        this.inverseRole = inverseRole;
    }

    /** @return the role id, unique in the domain model */
    public String getId() {
        return id;
    }

    /** @return the role name */
    public String getName() {
        return name;
    }

    /** @return the name and the id, for messages */
    public String getNameAndId() {
        return name + " (" + id + ")";
    }

    /** @return the name of the role's property in beans and JSON documents */
    public String getPropertyName() {
        return propertyName;
    }

    /** @return the class the role leads from */
    public ClassModel getSourceClassModel() {
        return sourceClassModel;
    }

    /** @return the class the role leads to */
    public ClassModel getTargetClassModel() {
        return targetClassModel;
    }

    /** @return the maximum number of target objects of a source object */
    public Cardinality getMaxCard() {
        return maxCard;
    }

    /** @return the other end of the relationship */
    public AssociationRoleModel getInverseRole() {
        return inverseRole;
    }

    /** @return false: every role of the model is stored */
    public boolean isDerived() {
        return false;
    }

    /** @return the column that refers to the target objects (a foreign key, or a join-table column) */
    public String getColumn() {
        return column;
    }

    /** @return the join table of a many-to-many relationship */
    public String getTable() {
        return table;
    }

    /**
     * Tells whether this end stores the relationship: the first role of a many-to-many or
     * one-to-one relationship, the single-valued role of a one-to-many one.
     * @return true for the owning end
     */
    public boolean isOwner() {
        // This needs the inverse role set, which DomainModel does right after building both roles.
        // With mixed cardinalities the single-valued end owns: in a 1-to-N relationship the "1"
        // side returns true and the "N" side false.
        if (maxCard != inverseRole.maxCard) {
            return maxCard == Cardinality.SINGLE;
        }
        return owner;
    }

    @Override
    public String toString() {
        return getNameAndId();
    }
}
