package com.cyderex.data.ds.persisters;

import com.cyderex.data.model.AssociationRoleModel;

/**
 * The policy that persisters follow.
 */
public interface PersisterHandler {

    /**
     * Tells whether deleting an object deletes the objects related to it through a role; when
     * not, they are only disconnected.
     * @param role a role of the deleted object's class
     * @return true to delete the related objects
     */
    boolean isCascadeDeleteRole(AssociationRoleModel role);
}
