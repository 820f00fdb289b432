package com.cyderex.rtx.model;

/**
 * A role of the application's users (a <code>&lt;Role name/&gt;</code> of the model's
 * <code>&lt;Roles&gt;</code>), matched by name with the roleName of the users' Role objects.
 */
public class RoleModel {

    private final String name;

    /**
     * Constructor.
     * @param name the role name
     */
    public RoleModel(String name) {
        this.name = name;
    }

    /** @return the role name */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only the name, compared case-sensitively. A null name would make
        // both throw.
        return other instanceof RoleModel && name.equals(((RoleModel) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
