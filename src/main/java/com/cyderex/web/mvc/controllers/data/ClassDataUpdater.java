/*
 * Writes request data back to stored objects of one class model. update copies the JSON attributes
 * and outgoing roles that the data services model lets the current user's roles update. updateUser
 * applies a new password, the user-writable attributes and association chains from the "data"
 * object, and the assigned roles. updateDevice and updateAttributes write given values directly.
 * Each method fills a ClassKey from the object and a ClassData with the new values, then hands
 * both to a persister from the shared session. In every method except updateAttributes, failures
 * are wrapped in RTXException carrying the class name and, in most cases, the key.
 */
package com.cyderex.web.mvc.controllers.data;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.model.RoleModel;
import com.cyderex.rtx.ws.DataServicesModel;
import com.cyderex.rtx.ws.Operation;
import com.cyderex.rtx.ws.UserServicesModel;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ClassDataUpdater extends ClassDataFetcher {

	/**
	 * Request field whose value is written to the domain attribute "password", converted to that
	 * attribute's type.
	 */
	private static final String NEW_PASSWORD_FIELD = "newPassword";

	/**
	 * Attribute ids that are never copied from the "data" object in updateUser, so the password
	 * changes only through the newPassword field.
	 */
	private static final Set<String> FORBIDDEN_DATA_ATTRIBUTES = Sets
			.newHashSet();

	static {
		FORBIDDEN_DATA_ATTRIBUTES.add("password");
	}

	public ClassDataUpdater(final ClassModel classModel,
			final NavigationContext context, final RTXManager rtx)
			throws Exception {
		super(classModel, null, context, rtx);
	}

	public void update(final Object classObject, final ObjectNode jsonNode)
			throws Exception {
		// The key is created before the try so the error message can include it; setFrom fills it
		// from the object.
		final ClassKey key = ClassKey.of(this.classModel);
		try {
			final DataServicesModel dataServicesModel = WSService.get(this.rtx)
					.getDataServicesModel();
			// Permission checks use the requesting user's roles, so a missing or invalid
			// Authorization header ends the update here.
			final List<RoleModel> roles = getUser().getRoles();
			key.setFrom(classObject);
			final ClassData classData = new ClassData();
			for (AttributeModel attribute : this.classModel.getAttributes()) {
				if (!dataServicesModel.isOperationAllowed(this.classModel,
						attribute, roles, Operation.UPDATE)) {
					continue;
				}
				// Attributes absent from the JSON are left untouched, and the class's create and
				// update timestamp attributes are always skipped, so a client cannot set them.
				if (!jsonNode.has(attribute.getPropertyName())
						|| attribute
								.equals(this.classModel
										.getSpecialAttributeModel(
												"createTimestamp",
												true))
						|| attribute
								.equals(this.classModel
										.getSpecialAttributeModel(
												"updateTimestamp",
												true))) {
					continue;
				}
				Object value = null;
				if (attribute instanceof BlobAttributeModel) {
					String blobValue = (String) JsonDocumentUtils.getValue(
							jsonNode, attribute.getPropertyName(),
							XsdBaseType.STRING);
					// A blob value of "empty" leaves the stored blob unchanged.
					if ("empty".equals(blobValue)) {
						continue;
					}

				} else {
					value = JsonDocumentUtils.getValue(jsonNode, attribute
							.getPropertyName(), XsdBaseType
							.getByWebMlType(attribute.getType().typeName));
				}
				classData.set(attribute, value);
			}
			final PersisterHandler handler = createPersisterHandler(this.context);
			final DataSourceSession dataSourceSession = getDataSourceSession(this.classModel);
			for (AssociationRoleModel roleModel : this.classModel
					.getOutgoingRoles()) {
				if (!dataServicesModel.isOperationAllowed(this.classModel,
						roleModel, roles, Operation.UPDATE)) {
					continue;
				}

				// Separate keys are kept for connecting and disconnecting so the two lists do not
				// mix.
				final ClassKey createdRolesKey = ClassKey.of(roleModel
						.getTargetClassModel());
				final ClassKey deletedRolesKey = ClassKey.of(roleModel
						.getTargetClassModel());
				// Added keys go into classData and are applied by the final update call. Removed
				// keys are disconnected immediately through the role's own persister, so every
				// disconnect runs before that update.
				Object keysToConnect = getAssociationRoleNode(jsonNode,
						roleModel, ADDED_FIELD_NAME);
				if (keysToConnect != null) {
					for (final Object keyValue : ValueConverter
							.asObjectArray(keysToConnect)) {
						createdRolesKey.add(keyValue);
					}
					// Only a valid key is stored, so an empty "added" list connects nothing.
					if (ClassKey.isValid(createdRolesKey)) {
						classData.set(roleModel, createdRolesKey);
					}
				}
				Object keysToDelete = getAssociationRoleNode(jsonNode,
						roleModel, REMOVED_FIELD_NAME);
				if (keysToDelete != null) {
					for (final Object keyValue : ValueConverter
							.asObjectArray(keysToDelete)) {
						deletedRolesKey.add(keyValue);
					}
					if (ClassKey.isValid(deletedRolesKey)) {
						dataSourceSession.createPersister(roleModel, handler)
								.disconnect(key, deletedRolesKey);
					}
				}
			}
			// One update call writes all collected attribute values and role connections for the
			// object.
			dataSourceSession.createPersister(this.classModel, handler).update(
					key, classData);
		} catch (final Exception e) {
			throw new RTXException("Unable to update class-object for "
					+ this.classModel.getNameAndId() + " with ID=" + key, e);
		}
	}

	public void updateUser(final Object classObject, final ObjectNode jsonNode)
			throws Exception {
		final ClassKey key = ClassKey.of(this.classModel);
		try {
			final UserServicesModel userServicesModel = WSService.get(this.rtx)
					.getUserServicesModel();
			key.setFrom(classObject);
			final ClassData classData = new ClassData();
			// The new password is written whether or not the user services model allows writing
			// the password attribute.
			if (jsonNode.has(NEW_PASSWORD_FIELD)) {
				AttributeModel passwordAttribute = this.dm
						.getAttributeModel("password");
				classData.set(passwordAttribute, JsonDocumentUtils.getValue(
						jsonNode, NEW_PASSWORD_FIELD, XsdBaseType
								.getByWebMlType(passwordAttribute.getType().typeName)));
			}
			// The "data" value is used only when it is a JSON object; any other value type is
			// ignored.
			if (jsonNode.has(DATA_FIELD_NAME)
					&& jsonNode.get(DATA_FIELD_NAME).isObject()) {
				ObjectNode dataNode = (ObjectNode) jsonNode
						.get(DATA_FIELD_NAME);
				for (AttributeModel attribute : this.classModel.getAttributes()) {
					if (!userServicesModel.isWriteAllowed(attribute)) {
						continue;
					}
					// Both checks must pass: the user services model must allow the write and the
					// attribute id must not be listed as forbidden.
					if (dataNode.has(attribute.getPropertyName())
							&& !FORBIDDEN_DATA_ATTRIBUTES.contains(attribute
									.getId())) {
						Object value = null;
						if (attribute instanceof BlobAttributeModel) {
							String blobValue = (String) JsonDocumentUtils
									.getValue(dataNode, attribute
											.getPropertyName(),
											XsdBaseType.STRING);
							if ("empty".equals(blobValue)) {
								continue;
							}
						} else {
							value = JsonDocumentUtils.getValue(dataNode,
									attribute.getPropertyName(),
									XsdBaseType.getByWebMlType(attribute
											.getType().typeName));
						}
						classData.set(attribute, value);
					}
				}
				// Each configured role chain is looked for in the data node under its joined
				// property name; chains absent from the request are left untouched.
				for (String roleChain : userServicesModel
						.getAssociationRoles()) {
					String roleKey = computeRoleChainPropertyName(roleChain);
					if (dataNode.has(roleKey)) {
						processAssignedAssociation(this.classModel, key,
								(ObjectNode) dataNode.get(roleKey), roleChain);
					}
				}
			}
			// Each assigned role is looked up as a Role object by roleName and created when
			// missing, then put into classData under User2Role as a single-key ClassKey.
			for (RoleModel roleModel : userServicesModel.getAssignedRoles()) {
				String roleName = roleModel.getName();
				ClassModel roleClassModel = this.dm
						.getClassModel("Role");
				Object roleBean = retrieveClassObjectByAttribute(roleClassModel, this.dm
						.getAttributeModel("roleName"), roleName);
				if(roleBean==null) {
					roleBean = createNewRole(roleName);
				}
				ClassKey roleKey = ClassKey.of(roleClassModel).setFrom(roleBean);
				classData.set(this.dm.getAssociationRoleModel(
						"User2Role"), roleKey);
			}
			PersisterHandler handler = createPersisterHandler(this.context);
			DataSourceSession dataSourceSession = getDataSourceSession(this.classModel);
			dataSourceSession.createPersister(this.classModel, handler).update(
					key, classData);
			// Refreshing the object makes the caller's instance reflect the values just persisted.
			dataSourceSession.refresh(classObject);
		} catch (final Exception e) {
			throw new RTXException("Unable to update class-object for "
					+ this.classModel.getNameAndId() + " with ID=" + key, e);
		}
	}

	public void updateDevice(final Object deviceObject,
			final String deviceId, final String notificationDeviceId,
			final String model, final String platform,
			final String platformVersion, final String browser,
			final Object userOid) throws RTXException {
		final ClassData classData = new ClassData();
		final ClassKey key = ClassKey.of(this.classModel);
		try {
			key.setFrom(deviceObject);
			// values equal to the placeholder leave the attribute untouched
			if (!NULL_PLACEHOLDER.equals(platform))
				classData.set(this.dm
						.getAttributeModel("devicePlatform"),
						platform);
			if (!NULL_PLACEHOLDER.equals(notificationDeviceId))
				classData.set(
						this.dm
								.getAttributeModel("notificationDeviceId"),
						notificationDeviceId);
			if (!NULL_PLACEHOLDER.equals(deviceId))
				classData.set(this.dm
						.getAttributeModel("deviceId"), deviceId);
			if (!NULL_PLACEHOLDER.equals(model))
				classData.set(this.dm
						.getAttributeModel("deviceModel"), model);
			if (!NULL_PLACEHOLDER.equals(platformVersion))
				classData
						.set(
								this.dm
										.getAttributeModel("devicePlatformVersion"),
								platformVersion);
			if (!NULL_PLACEHOLDER.equals(browser))
				classData
						.set(this.dm
								.getAttributeModel("deviceBrowser"),
								browser);
			// Device2User is always set to the given user OID, whatever the other parameters hold.
			classData
					.set(this.dm
							.getAssociationRoleModel("Device2User"),
							ClassKey.of(this.dm.getClassModel("User"))
									.add(userOid));
			PersisterHandler handler = createPersisterHandler(this.context);
			getDataSourceSession(this.classModel).createPersister(this.classModel, handler)
					.update(key, classData);
		} catch (final Exception e) {
			throw new RTXException("Unable to create the class-object of "
					+ this.classModel.getNameAndId(), e);
		}
	}

	public Object updateAttributes(final Object classObject,
			final Map<String, Object> values) throws Exception {
		// An empty map returns the same object without touching any session.
		if (values.keySet().isEmpty()) {
			return classObject;
		}
		ClassKey classKey = ClassKey.of(this.classModel).setFrom(classObject);
		ClassData data = new ClassData();
		for (String key : values.keySet()) {
			// Map keys are attribute names of this class model, and each value is stored as given,
			// with no type conversion.
			data.set(this.classModel.getAttributeModel(key), values.get(key));
		}
		DataSourceSession dataSourceSession = getDataSourceSession(this.classModel);
		// The persister is created with a null handler, unlike the other update methods.
		dataSourceSession.createPersister(this.classModel, null).update(
				classKey, data);
		// The returned object is read again by key, so it is a fresh copy rather than the
		// argument.
		return dataSourceSession.get(this.classModel, classKey);
	}

	// joins the property names of the chained roles with '_'
	private String computeRoleChainPropertyName(final String roleChain) {
		final StringBuilder nodeKeyBuilder = new StringBuilder();
		for (String roleId : Splitter.on('.').split(roleChain)) {
			nodeKeyBuilder.append(this.dm.getAssociationRoleModel(roleId)
					.getPropertyName());
			nodeKeyBuilder.append("_");
		}
		final String nodeKey = nodeKeyBuilder.toString();
		// The trailing separator is cut at the last '_'; for chain "r1.r2" with property names "a"
		// and "b", the builder holds "a_b_" and the result is "a_b".
		return StringUtils.substring(nodeKey, 0, StringUtils.lastIndexOf(
				nodeKey, '_'));
	}

	private void processAssignedAssociation(
			final ClassModel userClassModel,
			final ClassKey userKey,
			final ObjectNode associationNode,
			final String roleChain) throws Exception {
		// Only the first role of the chain is connected or disconnected on the user; the later
		// roles only serve to resolve which target keys the JSON values mean.
		List<String> roleIds = Lists.newArrayList(Splitter.on('.').split(
				roleChain));
		AssociationRoleModel roleModel = this.dm.getAssociationRoleModel(roleIds
				.get(0));
		ClassModel finalTargetClass = roleModel.getTargetClassModel();
		// Adds run before removes, and each list is expected to be a JSON array of key values.
		if (associationNode.has(ADDED_FIELD_NAME)) {
			getDataSourceSession(this.classModel).createPersister(roleModel,
					null).connect(
					userKey,
					getAssociationTargetClassKey(
							(ArrayNode) associationNode.get(ADDED_FIELD_NAME),
							roleIds, finalTargetClass));
		}
		if (associationNode.has(REMOVED_FIELD_NAME)) {
			getDataSourceSession(this.classModel).createPersister(roleModel,
					null).disconnect(
					userKey,
					getAssociationTargetClassKey((ArrayNode) associationNode
							.get(REMOVED_FIELD_NAME), roleIds,
							finalTargetClass));
		}
	}

	private ClassKey getAssociationTargetClassKey(
			final ArrayNode keyValues, final List<String> roleIds,
			final ClassModel closestTargetClass)
			throws Exception {
		final ClassKey targetClassKey = ClassKey.of(closestTargetClass);
		// A single-role chain takes the JSON values directly as keys of the target class,
		// converted to its first key attribute's type.
		if (roleIds.size() == 1) {
			for (Object value : JsonDocumentUtils.getValues(keyValues,
					XsdBaseType.getByWebMlType(closestTargetClass
							.getKeyAttributes().get(0).getType().typeName))) {
				targetClassKey.add(value);
			}
		} else {
			// longer chains: resolve the keys by walking the inverse roles
			final QueryBuilder queryBuilder = QueryBuilder.from(
					closestTargetClass.getId()).select(
					closestTargetClass.getKeyAttributeIds().get(0));
			final List<String> reverseRoleIds = Lists.newArrayList();
			// The loop runs from the last role down to index 1 and collects inverse roles; for
			// chain "a.b.c" this gives [inverse of c, inverse of b], a path from the chain's end
			// class back to the target of a.
			for (int i = roleIds.size() - 1; i > 0; i--) {
				reverseRoleIds.add(this.dm
						.getAssociationRoleModel(roleIds.get(i)).getInverseRole()
						.getId());
			}
			queryBuilder
					.selector()
					.associationRoleCondition("rcond")
					.role(reverseRoleIds.toArray(new String[reverseRoleIds
							.size()]));
			final QueryContext context = DefaultQueryContext.createNew();
			// The JSON values are bound to the key attribute of the source class of the first
			// inverse role, which is the class at the end of the chain.
			context.set("rcond."
					+ this.dm.getAssociationRoleModel(reverseRoleIds.get(0))
							.getSourceClassModel().getKeyAttributeIds().get(0),
					JsonDocumentUtils.getValues(keyValues, XsdBaseType
							.getByWebMlType(closestTargetClass.getKeyAttributes().get(0)
									.getType().typeName)));
			final ResultIterator<Object> iterator = getDataSourceSession(closestTargetClass).iterate(
					queryBuilder.build(), context);
			// The query selects only the first key attribute, so each result row is added as one
			// key value of the target class.
			while (iterator.hasNext()) {
				targetClassKey.add(iterator.next());
			}
		}
		return targetClassKey;
	}

}
