/*
 * Builds a ClassData map of attribute and association values and hands it to a persister from the
 * inherited fetcher setup, which inserts one new object. The create method reads values from a
 * JSON node and can filter them by CREATE permission. It then links the new object to the current
 * user through the associations assigned to that user's roles. The createUser method sets the
 * credentials, a token and a fresh secret key, then any writable extra data and the assigned
 * roles. The createDevice method stores plain device fields and links the device to a given user.
 * Each public method wraps any failure in an RTXException naming the class model.
 */
package com.cyderex.web.mvc.controllers.data;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Sets;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.model.RoleModel;
import com.cyderex.rtx.security.AuthorizationTokens;
import com.cyderex.rtx.ws.DataServicesModel;
import com.cyderex.rtx.ws.Operation;
import com.cyderex.rtx.ws.UserServicesModel;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

/**
 * A class-data populator class.
 */
public class ClassDataCreator extends ClassDataFetcher {

	/**
	 * The user-name field.
	 */
	private static final String USERNAME_FIELD = "username";

	/**
	 * The password field.
	 */
	private static final String PASSWORD_FIELD = "password";

	/**
	 * A set containing IDs of user attributes not writable through the user
	 * data and set by the user services.
	 */
	private static final Set<String> FORBIDDEN_DATA_ATTRIBUTES = Sets
			.newHashSet();

	static {
		// Attribute IDs listed here are skipped when createUser copies its nested "data" object,
		// even for key attributes. Credential, token, secret-key and user-id values can therefore
		// come only from setMandatoryValues.
		FORBIDDEN_DATA_ATTRIBUTES.add("userName");
		FORBIDDEN_DATA_ATTRIBUTES.add("password");
		FORBIDDEN_DATA_ATTRIBUTES.add("token");
		FORBIDDEN_DATA_ATTRIBUTES
				.add("tokenExpirationDate");
		FORBIDDEN_DATA_ATTRIBUTES.add("secretKey");
		FORBIDDEN_DATA_ATTRIBUTES
				.add("userOID");
	}

	/**
	 * Creates an instance of {@link ClassDataCreator}
	 * 
	 * @param classModel
	 *            the class model
	 * @param context
	 *            the navigation context
	 * @param rtx
	 *            the RTX manager
	 * @throws Exception
	 *             if an error occurs
	 */
	public ClassDataCreator(ClassModel classModel, NavigationContext context,
			RTXManager rtx) throws Exception {
		super(classModel, null, context, rtx);

	}

	/**
	 * Creates a new object by means of an {@link ObjectNode}.
	 * 
	 * @param jsonNode
	 *            an {@link ObjectNode} containing data
	 * @param checkAuthorization
	 *            a check authorization flag
	 * 
	 * @return the created {@link ClassKey}
	 * @throws RTXException
	 *             if an error occurs
	 */
	public ClassKey create(ObjectNode jsonNode, boolean checkAuthorization)
			throws RTXException {
		// Only entries set on classData reach the persister; anything skipped below is left out of
		// the insert rather than rejected.
		ClassData classData = new ClassData();
		try {
			DataServicesModel dataServicesModel = WSService.get(rtx)
					.getDataServicesModel();
			Object value;
			List<RoleModel> roles;
			// With the check off, the empty role list is never consulted, because every permission
			// test short-circuits on checkAuthorization first.
			if (checkAuthorization) {
				roles = getUser().getRoles();
			} else {
				roles = Collections.emptyList();
			}
			for (AttributeModel attribute : classModel.getAttributes()) {
				// An attribute the caller's roles may not create is dropped silently, and the rest
				// of the object is still created.
				if (checkAuthorization
						&& !dataServicesModel.isOperationAllowed(classModel,
								attribute, roles, Operation.CREATE)) {
					continue;
				}
				String propertyName = attribute.getPropertyName();
				// A property absent from the JSON leaves the attribute out of classData entirely,
				// which is different from setting it to null.
				if (!jsonNode.has(propertyName)) {
					continue;
				}
				// Client values for the special create and update timestamp attributes are
				// ignored, whatever the permission check allowed.
				if (attribute.equals(classModel.getSpecialAttributeModel(
						"createTimestamp", true))
						|| attribute
								.equals(classModel
										.getSpecialAttributeModel(
												"updateTimestamp",
												true))) {
					continue;
				}
				value = null;
				// For a BLOB attribute the JSON string is only compared with
				// EMPTY_BLOB_FOR_UPDATE. A match skips the attribute; any other string leaves
				// value null, and null is what gets set.
				if ((attribute instanceof BlobAttributeModel)) {
					String blobValue = (String) JsonDocumentUtils.getValue(
							jsonNode, attribute.getPropertyName(),
							XsdBaseType.STRING);
					if (BlobIdentifier.EMPTY_BLOB_FOR_UPDATE.equals(blobValue)) {
						continue;
					}
				} else {
					// Non-BLOB values are converted with the XSD type mapped from the attribute's
					// type name, so the stored value has that Java type.
					value = JsonDocumentUtils.getValue(jsonNode,
							attribute.getPropertyName(), XsdBaseType
									.getByWebMlType(attribute.getType().typeName));
				}
				classData.set(attribute, value);
			}

			for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
				if (checkAuthorization
						&& !dataServicesModel.isOperationAllowed(classModel,
								roleModel, roles, Operation.CREATE)) {
					continue;
				}
				// A fresh key per role keeps components read for one association from mixing into
				// another.
				ClassKey key = ClassKey.of(roleModel.getTargetClassModel());
				Object refEncodedNode = getAssociationRoleNode(jsonNode,
						roleModel, "added");
				// The "added" entry is split into key components in order. If ClassKey.isValid
				// rejects the assembled key, the association is left unset instead of failing the
				// create.
				if (refEncodedNode != null) {
					for (Object keyValue : ValueConverter
							.asObjectArray(refEncodedNode)) {
						key.add(keyValue);
					}

					if (ClassKey.isValid(key)) {
						classData.set(roleModel, key);
					}
				}
			}

			{
				// The current user is linked on every association the data-services model assigns
				// for that user's roles. The user's roles are always used here, even when
				// checkAuthorization is false.
				ClassKey userKey = ClassKey.of(dm
						.getClassModel("User"));
				userKey.add(getUserOid());
				for (AssociationRoleModel roleModel : dataServicesModel
						.getAssignedUserAssociations(classModel, getUser()
								.getRoles())) {
					classData.set(roleModel, userKey);
				}
			}

			PersisterHandler handler = createPersisterHandler(context);
			Object bean = getDataSourceSession(classModel).createPersister(
					classModel, handler).create(classData);
			// The returned key is read from the persisted bean, not from the JSON, so it reflects
			// what the persister actually stored.
			return ClassKey.of(classModel).setFrom(bean);
		} catch (Exception e) {
			throw new RTXException("Unable to create the class-object of "
					+ classModel.getNameAndId(), e);
		}
	}

	/**
	 * Creates a new user by means of an {@link ObjectNode}.
	 * 
	 * @param jsonNode
	 *            an {@link ObjectNode} containing data
	 * @return the created {@link ClassKey}
	 * @throws RTXException
	 *             if an error occurs
	 */
	public ClassKey createUser(ObjectNode jsonNode) throws RTXException {
		ClassData classData = new ClassData();
		try {
			UserServicesModel userServicesModel = WSService.get(rtx)
					.getUserServicesModel();
			// Username and password come from top-level fields, not from "data". They are set
			// before the loop, and the forbidden set stops "data" from overriding them.
			setMandatoryValues(classData, jsonNode, userServicesModel);

			// If "data" is missing or not a JSON object, the user is created with only the
			// mandatory values and roles.
			if (jsonNode.has("data")
					&& jsonNode.get("data")
							.isObject()) {
				ObjectNode dataNode = (ObjectNode) jsonNode
						.get("data");
				Object value;
				for (AttributeModel attribute : classModel.getAttributes()) {
					// Key attributes pass even when the services model does not allow writing
					// them, but they still must be present and not in the forbidden set.
					if ((!userServicesModel.isWriteAllowed(attribute) && !attribute
							.isKey())
							|| !dataNode.has(attribute.getPropertyName())
							|| FORBIDDEN_DATA_ATTRIBUTES.contains(attribute
									.getId())) {
						continue;
					}
					// Derived attributes are skipped because their values are computed rather than
					// stored.
					if (attribute.isDerived() || attribute.isComplexDerived()) {
						continue;
					}
					value = null;
					if ((attribute instanceof BlobAttributeModel)) {
						String blobValue = (String) JsonDocumentUtils.getValue(
								dataNode, attribute.getPropertyName(),
								XsdBaseType.STRING);
						if (BlobIdentifier.EMPTY_BLOB_FOR_UPDATE
								.equals(blobValue)) {
							continue;
						}
					} else {
						value = JsonDocumentUtils.getValue(
								dataNode,
								attribute.getPropertyName(),
								XsdBaseType.getByWebMlType(attribute.getType().typeName));
					}
					classData.set(attribute, value);
				}
			}
			ClassModel roleClassModel = dm.getClassModel("Role");
			ClassKey roleKey = ClassKey.of(roleClassModel);
			for (RoleModel roleModel : userServicesModel.getAssignedRoles()) {
				String roleName = roleModel.getName();
				// Each assigned role is looked up by its roleName value. A missing one is created
				// on the spot, so every assigned role name yields a bean before its key is added.
				Object roleBean = retrieveClassObjectByAttribute(
						roleClassModel, dm
								.getAttributeModel("roleName"), roleName);
				if (roleBean == null) {
					roleBean = createNewRole(roleName);
				}
				roleKey.addFrom(roleBean);
				classData.set(dm.getAssociationRoleModel("User2Role"), roleKey);
			}
			PersisterHandler handler = createPersisterHandler(context);
			Object bean = getDataSourceSession(classModel).createPersister(
					classModel, handler).create(classData);
			return ClassKey.of(classModel).setFrom(bean);
		} catch (Exception e) {
			throw new RTXException("Unable to create the class-object of "
					+ classModel.getNameAndId(), e);
		}
	}

	/**
	 * Creates a new device.
	 * 
	 * @param deviceId
	 *            the device ID
	 * @param notificationDeviceId
	 *            the notification device ID
	 * @param deviceModel
	 *            the device model
	 * @param platform
	 *            the platform
	 * @param platformVersion
	 *            the platform version
	 * @param browser
	 *            the browser name
	 * @param userOid
	 *            the user object-ID
	 * @throws RTXException
	 *             if an error occurs
	 */
	public void createDevice(String deviceId, String notificationDeviceId,
			String deviceModel, String platform, String platformVersion,
			String browser, Object userOid) throws RTXException {
		ClassData classData = new ClassData();
		try {

			// Only the literal "$$NULL$$" marks a field as omitted. A Java null is not equal to
			// it, so it is set as a null value.
			if (!"$$NULL$$".equals(platform)) {
				classData.set(dm
						.getAttributeModel("devicePlatform"),
						platform);
			}
			if (!"$$NULL$$"
					.equals(notificationDeviceId)) {
				classData
						.set(dm.getAttributeModel("notificationDeviceId"),
								notificationDeviceId);
			}

			if (!"$$NULL$$".equals(deviceId)) {
				classData.set(dm.getAttributeModel("deviceId"),
						deviceId);
			}

			if (!"$$NULL$$".equals(deviceModel)) {
				classData.set(dm.getAttributeModel("deviceModel"),
						deviceModel);
			}

			if (!"$$NULL$$".equals(platformVersion)) {
				classData
						.set(dm.getAttributeModel("devicePlatformVersion"),
								platformVersion);
			}

			if (!"$$NULL$$".equals(browser)) {
				classData.set(dm.getAttributeModel("deviceBrowser"),
						browser);
			}

			// The device is linked to the user given by userOid, not to the current user.
			classData
					.set(dm.getAssociationRoleModel("Device2User"),
							ClassKey.of(
									dm.getClassModel("User"))
									.add(userOid));

			PersisterHandler handler = createPersisterHandler(context);
			// Unlike create, this method returns no key for the new device.
			getDataSourceSession(classModel).createPersister(classModel,
					handler).create(classData);
		} catch (Exception e) {
			throw new RTXException("Unable to create the class-object of "
					+ classModel.getNameAndId(), e);
		}
	}

	/**
	 * Sets mandatory values for a new User.
	 * 
	 * @param classData
	 *            the {@link ClassData} to be used
	 * @param userData
	 *            the user data
	 * @param userServicesModel
	 *            the user services model
	 * @throws Exception
	 *             if an error occurs
	 */
	private void setMandatoryValues(ClassData classData,
			ObjectNode userData, UserServicesModel userServicesModel)
			throws Exception {
		AttributeModel passwordAttribute = dm
				.getAttributeModel("password");
		AttributeModel usernameAttribute = dm
				.getAttributeModel("userName");
		// Both fields are converted to the XSD types of the model's userName and password
		// attributes before being stored.
		Object username = JsonDocumentUtils.getValue(userData,
				USERNAME_FIELD,
				XsdBaseType.getByWebMlType(usernameAttribute.getType().typeName));
		Object password = JsonDocumentUtils.getValue(userData,
				PASSWORD_FIELD,
				XsdBaseType.getByWebMlType(passwordAttribute.getType().typeName));
		// ObjectUtils.toString turns null into an empty string, so a missing password gives a
		// token computed over "" instead of a NullPointerException.
		String passwordStr = ObjectUtils.toString(password);

		AttributeModel tokenAttribute = dm
				.getAttributeModel("token");
		AttributeModel secretKeyAttribute = dm
				.getAttributeModel("secretKey");
		// The secret-key attribute is required before anything is written to classData. The token
		// attribute has no such check.
		if (secretKeyAttribute == null) {
			throw new RTXException("Missing user secret-key attribute");
		}
		String token = AuthorizationTokens.computeToken(
				ObjectUtils.toString(username), passwordStr);
		// Each new user gets a newly generated secret key, the same kind BlobIdentifier later uses
		// when hashing BLOB identifiers for that user.
		String secretKey = AuthorizationTokens.computeSecretKey();
		classData.set(usernameAttribute, username);
		classData.set(passwordAttribute, password);
		classData.set(tokenAttribute, token);
		classData.set(secretKeyAttribute, secretKey);

		long tokenDuration = userServicesModel.getTokenDuration();
		// A duration of -1 means no expiry, so no expiration date is set. Otherwise it is added to
		// the current time in milliseconds: 3600000 gives a moment one hour ahead, stored as a
		// Timestamp string.
		if (tokenDuration != -1L) {
			AttributeModel authTokenExpDateAttr = dm
					.getAttributeModel("tokenExpirationDate");
			classData.set(authTokenExpDateAttr,
					new Timestamp(System.currentTimeMillis() + tokenDuration)
							.toString());
		}
	}

}
