package com.cyderex.rtx.ws;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.model.query.SelectorBuilder;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.model.RoleModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * The data services of the model: which user roles may run which operation on which domain
 * class, attribute and association role, read from the <code>&lt;DataServices&gt;</code> element of
 * _model.descr:
 * <pre>
 * &lt;DataServices&gt;
 *   &lt;Class id="Product"&gt;
 *     &lt;Permission roles="Users Admins (role names; * for every user)"
 *         operations="READ CREATE UPDATE DELETE" attributes="(attribute ids; default: all)"
 *         associations="(role ids; default: all)"
 *         userPath="(role ids from the class to the User class: the permission covers only the
 *                   objects related to the calling user, and CREATE connects new objects to them)"/&gt;
 *   &lt;/Class&gt;
 * &lt;/DataServices&gt;
 * </pre>
 * A user may do what any permission of one of the user's roles allows.
 */
public class DataServicesModel {

    /**
     * LinkedHashMap keeps the order of the Class elements, which getServiceClassModels exposes. A
     * class listed twice replaces the earlier entry and its permissions.
     */
    private final Map<ClassModel, ServiceClassModel> serviceClassModels = new LinkedHashMap<ClassModel, ServiceClassModel>();

    private DataServicesModel(Element element, DomainModel dm) throws RTXException {
        for (Object child : element.elements("Class")) {
            Element classElement = (Element) child;
            ClassModel classModel = dm.getClassModel(classElement.attributeValue("id"));
            // One unknown class id fails the whole read.
            if (classModel == null) {
                throw new RTXException("Unknown data-service class " + classElement.attributeValue("id"));
            }
            List<Permission> permissions = new ArrayList<Permission>();
            for (Object permission : classElement.elements("Permission")) {
                // Condition ids are numbered by position within the class: the second Permission
                // of Product gets userCond_Product_1. Every permission gets one, even without a
                // user path.
                permissions.add(new Permission((Element) permission, classModel, dm,
                        "userCond_" + classModel.getId() + "_" + permissions.size()));
            }
            serviceClassModels.put(classModel, new ServiceClassModel(classModel, permissions));
        }
    }

    /**
     * Reads the data services of a module.
     * @param rtx the runtime manager
     * @return the data services model, or null when the model has none
     * @throws RTXException if the element refers to unknown classes, attributes or roles
     */
    static DataServicesModel read(RTXManager rtx) throws RTXException {
        Element element = rtx.getModelService().getDescriptor().element("DataServices");
        return element == null ? null : new DataServicesModel(element, rtx.getModelService().getDomainModel());
    }

    /**
     * A domain class of the data services and its permissions.
     */
    public static final class ServiceClassModel {
        /** The domain class. */
        public final ClassModel classModel;
        private final List<Permission> permissions;

        private ServiceClassModel(ClassModel classModel, List<Permission> permissions) {
            this.classModel = classModel;
            this.permissions = permissions;
        }

        /**
         * Tells whether some role may run an operation on the class.
         * @param operation the operation
         * @return true if a permission allows it
         */
        public boolean isOperationAllowed(Operation operation) {
            // Ignores roles. The result is true if any permission of the class names the
            // operation, whoever it is granted to.
            for (Permission permission : permissions) {
                if (permission.operations.contains(operation)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class Permission {
        final Set<String> roles;
        final Set<Operation> operations = EnumSet.noneOf(Operation.class);
        final Set<String> attributes;
        final Set<String> associations;
        final List<AssociationRoleModel> userPath = new ArrayList<AssociationRoleModel>();
        final String conditionId;

        Permission(Element element, ClassModel classModel, DomainModel dm, String conditionId) throws RTXException {
            // A missing roles attribute means every user, like "*". "*" must stand alone: "*
            // Admins" is read as two role names.
            String roleNames = element.attributeValue("roles", "*").trim();
            this.roles = "*".equals(roleNames) ? null : words(roleNames);
            for (String operation : words(element.attributeValue("operations", ""))) {
                // Names are matched after upper-casing, so "read" works. An unknown name throws
                // IllegalArgumentException, not RTXException. A missing attribute gives no
                // operations.
                operations.add(Operation.valueOf(operation.toUpperCase()));
            }
            // Null means every attribute. An empty value gives an empty set, which allows none.
            this.attributes = element.attributeValue("attributes") == null ? null : words(element.attributeValue("attributes"));
            this.associations = element.attributeValue("associations") == null ? null
                    : words(element.attributeValue("associations"));
            ClassModel current = classModel;
            // Dots, spaces and commas all separate ids. Each role must have as source the class
            // reached so far (identity compare), which makes a bad chain fail at read time.
            for (String roleId : words(element.attributeValue("userPath", "").replace('.', ' '))) {
                AssociationRoleModel role = dm.getAssociationRoleModel(roleId);
                if (role == null || role.getSourceClassModel() != current) {
                    throw new RTXException("Invalid user path role " + roleId + " of " + classModel.getNameAndId());
                }
                userPath.add(role);
                current = role.getTargetClassModel();
            }
            this.conditionId = conditionId;
        }

        /**
         * A null role set matches any user, even one with no roles. Otherwise role names are
         * compared exactly.
         */
        boolean matches(List<RoleModel> userRoles) {
            if (roles == null) {
                return true;
            }
            for (RoleModel role : userRoles) {
                if (roles.contains(role.getName())) {
                    return true;
                }
            }
            return false;
        }

        boolean allows(List<RoleModel> userRoles, Operation operation) {
            return operations.contains(operation) && matches(userRoles);
        }

        /**
         * Splits on runs of whitespace and commas: "READ, UPDATE" gives {READ, UPDATE}. Removing
         * "" makes an empty text give an empty set. Duplicates collapse.
         */
        static Set<String> words(String text) {
            Set<String> words = new HashSet<String>(Arrays.asList(text.trim().split("[\\s,]+")));
            words.remove("");
            return words;
        }
    }

    private List<Permission> permissions(ClassModel classModel) {
        ServiceClassModel service = serviceClassModels.get(classModel);
        // A class without a Class element has no permissions, so every check on it is false.
        return service == null ? Collections.<Permission>emptyList() : service.permissions;
    }

    /**
     * Returns the domain classes of the data services.
     * @return the service classes, in model order
     */
    public Collection<ServiceClassModel> getServiceClassModels() {
        return Collections.unmodifiableCollection(serviceClassModels.values());
    }

    /**
     * Tells whether a user with roles may run an operation on a class.
     * @param classModel the class
     * @param roles the user's roles
     * @param operation the operation
     * @return true if allowed
     */
    public boolean isOperationAllowed(ClassModel classModel, List<RoleModel> roles, Operation operation) {
        // Permissions add up: any single one that allows the operation is enough.
        for (Permission permission : permissions(classModel)) {
            if (permission.allows(roles, operation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether a user with roles may run an operation on an attribute of a class.
     * @param classModel the class
     * @param attribute the attribute
     * @param roles the user's roles
     * @param operation the operation
     * @return true if allowed
     */
    public boolean isOperationAllowed(ClassModel classModel, AttributeModel attribute, List<RoleModel> roles,
            Operation operation) {
        for (Permission permission : permissions(classModel)) {
            // Role, operation and attribute must all hold in the same permission. A READ grant
            // without the attribute and an UPDATE grant listing it do not combine.
            if (permission.allows(roles, operation)
                    && (permission.attributes == null || permission.attributes.contains(attribute.getId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether a user with roles may run an operation on an association role of a class.
     * @param classModel the class
     * @param role the association role
     * @param roles the user's roles
     * @param operation the operation
     * @return true if allowed
     */
    public boolean isOperationAllowed(ClassModel classModel, AssociationRoleModel role, List<RoleModel> roles,
            Operation operation) {
        // Same rule as for attributes, with the associations list.
        for (Permission permission : permissions(classModel)) {
            if (permission.allows(roles, operation)
                    && (permission.associations == null || permission.associations.contains(role.getId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether some role may run an operation on an attribute of a class.
     * @param classModel the class
     * @param attribute the attribute
     * @param operation the operation
     * @return true if allowed
     */
    public boolean isOperationAllowedForAnyRole(ClassModel classModel, AttributeModel attribute, Operation operation) {
        // Like the role-based check, but the user's roles are ignored: any permission for anyone
        // counts.
        for (Permission permission : permissions(classModel)) {
            if (permission.operations.contains(operation)
                    && (permission.attributes == null || permission.attributes.contains(attribute.getId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether some role may run an operation on an association role of a class.
     * @param classModel the class
     * @param role the association role
     * @param operation the operation
     * @return true if allowed
     */
    public boolean isOperationAllowedForAnyRole(ClassModel classModel, AssociationRoleModel role, Operation operation) {
        for (Permission permission : permissions(classModel)) {
            if (permission.operations.contains(operation)
                    && (permission.associations == null || permission.associations.contains(role.getId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the query restricting the objects of a class that a user with roles may reach by
     * an operation: the objects related to the user through the user path of each permission.
     * Its conditions read the user's key from the parameters
     * <code>conditionId.userKeyAttributeId</code> (see {@link #getUserAssociationConditionIds}).
     * @param classModel the class
     * @param roles the user's roles
     * @param operation the operation
     * @return the query, or null when the user may reach every object (or none is allowed)
     */
    public Query getQuery(ClassModel classModel, List<RoleModel> roles, Operation operation) {
        // One allowing permission without a user path makes every object reachable, so null is
        // returned at once. Null also means no permission allows the operation; isOperationAllowed
        // tells the two apart.
        List<Permission> restricting = new ArrayList<Permission>();
        for (Permission permission : permissions(classModel)) {
            if (permission.allows(roles, operation)) {
                if (permission.userPath.isEmpty()) {
                    return null;
                }
                restricting.add(permission);
            }
        }
        if (restricting.isEmpty()) {
            return null;
        }
        // Permissions are joined by OR: an object is reachable if it is related to the user
        // through any one path.
        QueryBuilder builder = QueryBuilder.from(classModel.getId());
        SelectorBuilder selector = builder.selector().booleanOperator(BooleanOperator.OR);
        for (Permission permission : restricting) {
            List<String> roleIds = new ArrayList<String>();
            // The path runs from the class towards the user. It is reversed and each role
            // inverted, so path [r1, r2] becomes [inverse(r2), inverse(r1)], a chain starting from
            // the user's side.
            for (int i = permission.userPath.size() - 1; i >= 0; i--) {
                roleIds.add(permission.userPath.get(i).getInverseRole().getId());
            }
            // The condition id names the parameters that carry the user's key
            // (conditionId.userKeyAttributeId).
            selector.associationRoleCondition(permission.conditionId).role(roleIds.toArray(new String[roleIds.size()]));
        }
        return builder.build();
    }

    /**
     * Returns the ids of the conditions on the calling user of the restriction queries of a class.
     * @param classModel the class
     * @param roles the user's roles
     * @return the condition ids
     */
    public List<String> getUserAssociationConditionIds(ClassModel classModel, List<RoleModel> roles) {
        List<String> ids = new ArrayList<String>();
        for (Permission permission : permissions(classModel)) {
            // Selected by roles only, not by operation. This covers every condition getQuery can
            // build for these roles, plus some it never uses.
            if (!permission.userPath.isEmpty() && permission.matches(roles)) {
                ids.add(permission.conditionId);
            }
        }
        return ids;
    }

    /**
     * Returns the roles of a class that connect a new object created by a user to the user.
     * @param classModel the class
     * @param roles the user's roles
     * @return the roles (from the class to the User class)
     */
    public List<AssociationRoleModel> getAssignedUserAssociations(ClassModel classModel, List<RoleModel> roles) {
        List<AssociationRoleModel> result = new ArrayList<AssociationRoleModel>();
        for (Permission permission : permissions(classModel)) {
            // Only one-role paths count, where a single role links the new object to the user.
            // Duplicates across permissions are dropped, keeping first-seen order.
            if (permission.userPath.size() == 1 && permission.allows(roles, Operation.CREATE)
                    && !result.contains(permission.userPath.get(0))) {
                result.add(permission.userPath.get(0));
            }
        }
        return result;
    }
}
