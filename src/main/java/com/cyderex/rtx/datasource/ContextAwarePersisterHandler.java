package com.cyderex.rtx.datasource;

import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;

/**
 * The persister policy of the runtime, for the requests of a navigation context: deleting an
 * object disconnects its related objects and deletes none of them.
 */
public class ContextAwarePersisterHandler implements PersisterHandler {

    private final DomainModel domainModel;
    private final NavigationContext context;
    private final RTXManager rtx;

    /**
     * Constructor.
     * @param domainModel the domain model
     * @param context the navigation context
     * @param rtx the runtime manager
     */
    public ContextAwarePersisterHandler(DomainModel domainModel, NavigationContext context, RTXManager rtx) {
        this.domainModel = domainModel;
        this.context = context;
        this.rtx = rtx;
    }

    /**
     * Tells whether deleting an object deletes the objects related through a role.
     * @param role the role
     * @return false
     */
    public boolean isCascadeDeleteRole(AssociationRoleModel role) {
        // No role ever cascades, so deleting an object never deletes a related one.
        return false;
    }

    @Override
    public String toString() {
        // domainModel must not be null here; rtx and context go through string concatenation, so
        // null ones print as "null".
        return "ContextAwarePersisterHandler[" + rtx + ", " + context + ", " + domainModel.getClassModels().size() + " classes]";
    }
}
