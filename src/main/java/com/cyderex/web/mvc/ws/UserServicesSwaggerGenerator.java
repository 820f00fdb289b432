/*
 * Builds a Swagger document, as a Jackson object tree, describing the user service operations the
 * runtime enables: login, registration and update of a user. computeData reads the user services
 * model and the domain model through the RTX manager. For each operation whose flag is on, it adds
 * a path entry and request and response definitions. The private builders type each schema
 * property from attribute models through the inherited getJsonType, and two static attribute-id
 * sets decide which user attributes are left out. Any failure while building is rethrown as a
 * WebException.
 */
package com.cyderex.web.mvc.ws;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.ws.UserServicesModel;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.xsd.RandomValuesGenerator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Subclass of AbstractSwaggerGenerator whose computeData output is the user services section. rtx,
 * used throughout, is the field inherited from the superclass.
 */
public class UserServicesSwaggerGenerator extends AbstractSwaggerGenerator {

  /**
   * JSON names of device properties in the login request. They differ from the Device attribute
   * ids that type them; for example, MODEL_FIELD names the property typed by the deviceModel
   * attribute.
   */
  private static final String MODEL_FIELD = "model";
  private static final String PLATFORM_FIELD = "platform";
  private static final String PLATFORM_VERSION_FIELD = "platformVersion";
  private static final String BROWSER_FIELD = "browser";
  /**
   * Attribute ids, matched against AttributeModel.getId rather than the property name, that are
   * left out of registration request data. The same set also filters every response schema built
   * by buildGenericUserResponseSchema, which is why the login response adds token, username and
   * userOID back explicitly.
   */
  private static final Set<String> FORBIDDEN_REGISTRATION_DATA_ATTRIBUTES;
  /**
   * Only password is dropped from update data; the update request describes it instead through the
   * separate oldPassword and newPassword properties.
   */
  private static final Set<String> FORBIDDEN_UPDATE_DATA_ATTRIBUTES;

  static {
    // Both sets are filled once at class load and are only read by contains afterwards.
    FORBIDDEN_REGISTRATION_DATA_ATTRIBUTES = Sets.newHashSet();
    FORBIDDEN_REGISTRATION_DATA_ATTRIBUTES.add("userName");
    FORBIDDEN_REGISTRATION_DATA_ATTRIBUTES.add("password");
    FORBIDDEN_REGISTRATION_DATA_ATTRIBUTES.add("secretKey");
    FORBIDDEN_REGISTRATION_DATA_ATTRIBUTES.add("token");
    FORBIDDEN_REGISTRATION_DATA_ATTRIBUTES.add("tokenExpirationDate");
    FORBIDDEN_REGISTRATION_DATA_ATTRIBUTES.add("userOID");
    FORBIDDEN_UPDATE_DATA_ATTRIBUTES = Sets.newHashSet();
    FORBIDDEN_UPDATE_DATA_ATTRIBUTES.add("password");
  }

  /**
   * Passes its arguments straight to AbstractSwaggerGenerator; both checked exceptions can only
   * come from the superclass constructor.
   */
  public UserServicesSwaggerGenerator(RandomValuesGenerator valueGenerator,
      HttpServletRequest request, RTXManager rtx) throws WebException, RTXException {
    super(valueGenerator, request, rtx);
  }

  @Override
  public Object computeData() throws WebException {
    try {
      // Both models are fetched once per call, so the document reflects the configuration at the
      // moment it is computed; a failure here or in any builder ends in the catch below.
      UserServicesModel usModel = WSService.get(rtx).getUserServicesModel();
      DomainModel dm = rtx.getModelService().getDomainModel();

      ObjectNode swagger = JsonNodeFactory.instance.objectNode();
      // configureSwagger is inherited and runs on the empty root first; definitions, paths and
      // tags are set on the root only at the end, so they replace any same-named fields it may
      // have put there.
      configureSwagger(swagger);

      ArrayNode tagsNode = JsonNodeFactory.instance.arrayNode();
      ObjectNode pathsNode = JsonNodeFactory.instance.objectNode();
      ObjectNode definitionsNode = JsonNodeFactory.instance.objectNode();

      // Operations are gathered by path first and copied into pathsNode afterwards; because this
      // is a HashMap, the order of paths in the output follows hash iteration order, not the order
      // in which the operations are built.
      Map<String, ObjectNode> operationsByPath = Maps.newHashMap();

      ObjectNode userServicesTagNode = JsonNodeFactory.instance.objectNode();
      userServicesTagNode.put("name", "User Services");
      userServicesTagNode.put("description", "The list of user service operations");
      tagsNode.add(userServicesTagNode);

      // The produces, consumes and operation-tag arrays are attached by reference to every
      // operation built below, so all operations share the same instances and a change to one
      // after attaching would show in every operation.
      ArrayNode producesNode = JsonNodeFactory.instance.arrayNode();
      producesNode.add("application/json");

      ArrayNode consumesNode = JsonNodeFactory.instance.arrayNode();
      consumesNode.add("application/json");

      ArrayNode operationTagsNode = JsonNodeFactory.instance.arrayNode();
      operationTagsNode.add("User Services");

      // Each operation block stands alone: with its flag off, neither its path nor its definitions
      // appear. With all three flags off, the document has empty paths and definitions but still
      // lists the User Services tag.
      if (usModel.isLoginAllowed()) {
        ObjectNode loginOperationNode = JsonNodeFactory.instance.objectNode();
        ObjectNode loginMethodNode = JsonNodeFactory.instance.objectNode();

        loginMethodNode.set("tags", operationTagsNode);
        loginMethodNode.set("consumes", consumesNode);
        loginMethodNode.set("produces", producesNode);

        ArrayNode loginParametersNode = JsonNodeFactory.instance.arrayNode();
        ObjectNode loginBodyNode = JsonNodeFactory.instance.objectNode();

        loginBodyNode.put("name", "body");
        loginBodyNode.put("description", "The login data.");
        loginBodyNode.put("in", "body");
        loginBodyNode.put("required", true);

        ObjectNode loginSchemaNode = JsonNodeFactory.instance.objectNode();
        loginSchemaNode.put("$ref", "#/definitions/loginRequest");

        loginBodyNode.set("schema", loginSchemaNode);

        loginParametersNode.add(loginBodyNode);

        loginMethodNode.set("parameters", loginParametersNode);

        // Added under the same name that the $ref above points to; the two strings must stay in
        // step or the reference resolves to nothing.
        definitionsNode.set("loginRequest", buildUserLoginRequestSchema(usModel, dm));

        ObjectNode loginResponsesNode = JsonNodeFactory.instance.objectNode();
        ObjectNode loginResponseNode = JsonNodeFactory.instance.objectNode();

        ObjectNode loginResponseSchemaNode = JsonNodeFactory.instance.objectNode();

        loginResponseNode.put("description", "Succesful login.");
        loginResponseSchemaNode.put("$ref", "#/definitions/loginResponse");

        loginResponseNode.set("schema", loginResponseSchemaNode);

        definitionsNode.set("loginResponse", buildUserLoginResponseSchema(usModel, dm));

        // Only a 200 response is described for each operation; no error responses are generated.
        loginResponsesNode.set("200", loginResponseNode);

        loginMethodNode.set("responses", loginResponsesNode);
        loginOperationNode.set("post", loginMethodNode);

        operationsByPath.put("/users/login", loginOperationNode);
      }

      // Built regardless of the flags but attached only to the update operation; login and
      // registration take no Authorization header.
      ObjectNode authorizationHeaderNode = JsonNodeFactory.instance.objectNode();

      authorizationHeaderNode.put("name", "Authorization");
      authorizationHeaderNode.put("description",
          "The authorization token generated by the authentication service.");
      authorizationHeaderNode.put("in", "header");
      authorizationHeaderNode.put("type", "string");
      authorizationHeaderNode.put("required", true);

      if (usModel.isRegistrationAllowed()) {
        ObjectNode registerOperationNode = JsonNodeFactory.instance.objectNode();
        ObjectNode registerMethodNode = JsonNodeFactory.instance.objectNode();

        registerMethodNode.set("tags", operationTagsNode);
        registerMethodNode.set("consumes", consumesNode);
        registerMethodNode.set("produces", producesNode);

        ObjectNode registerBodyNode = JsonNodeFactory.instance.objectNode();

        registerBodyNode.put("name", "body");
        registerBodyNode.put("description", "The data of the user to register.");
        registerBodyNode.put("in", "body");
        registerBodyNode.put("required", true);

        ObjectNode registerSchemaNode = JsonNodeFactory.instance.objectNode();
        registerSchemaNode.put("$ref", "#/definitions/registerRequest");

        registerBodyNode.set("schema", registerSchemaNode);

        ArrayNode registerParametersNode = JsonNodeFactory.instance.arrayNode();
        registerParametersNode.add(registerBodyNode);

        registerMethodNode.set("parameters", registerParametersNode);

        definitionsNode.set("registerRequest", buildUserRegistrationRequestSchema(usModel, dm));

        ObjectNode registerResponsesNode = JsonNodeFactory.instance.objectNode();
        ObjectNode registerResponseNode = JsonNodeFactory.instance.objectNode();

        ObjectNode registerResponseSchemaNode = JsonNodeFactory.instance.objectNode();

        registerResponseNode.put("description", "Succesful registration.");
        registerResponseSchemaNode.put("$ref", "#/definitions/registerResponse");

        registerResponseNode.set("schema", registerResponseSchemaNode);

        definitionsNode.set("registerResponse",
            buildUserRegistrationResponseSchema(usModel, dm));

        registerResponsesNode.set("200", registerResponseNode);

        registerMethodNode.set("responses", registerResponsesNode);
        registerOperationNode.set("post", registerMethodNode);

        operationsByPath.put("/users/register", registerOperationNode);
      }

      if (usModel.isUpdateAllowed()) {
        ObjectNode updateOperationNode = JsonNodeFactory.instance.objectNode();
        ObjectNode updateMethodNode = JsonNodeFactory.instance.objectNode();

        updateMethodNode.set("tags", operationTagsNode);
        updateMethodNode.set("consumes", consumesNode);
        updateMethodNode.set("produces", producesNode);

        ArrayNode updateParametersNode = JsonNodeFactory.instance.arrayNode();
        updateParametersNode.add(authorizationHeaderNode);

        ObjectNode updateBodyNode = JsonNodeFactory.instance.objectNode();

        updateBodyNode.put("name", "body");
        updateBodyNode.put("description", "The data of the user to update.");
        updateBodyNode.put("in", "body");
        updateBodyNode.put("required", true);

        ObjectNode updateSchemaNode = JsonNodeFactory.instance.objectNode();
        updateSchemaNode.put("$ref", "#/definitions/updateRequest");

        updateBodyNode.set("schema", updateSchemaNode);
        updateParametersNode.add(updateBodyNode);

        ObjectNode userIdNode = JsonNodeFactory.instance.objectNode();

        userIdNode.put("name", "userId");
        userIdNode.put("description", "The identifier of the user to update.");
        userIdNode.put("in", "path");
        // The path parameter is typed from the domain model's userOID attribute, not from the user
        // class that the request and response schemas use.
        userIdNode.put("type", getJsonType(dm.getAttributeModel("userOID")));
        userIdNode.put("required", true);

        updateParametersNode.add(userIdNode);

        updateMethodNode.set("parameters", updateParametersNode);

        definitionsNode.set("updateRequest", buildUserUpdateRequestSchema(usModel, dm));

        ObjectNode updateResponsesNode = JsonNodeFactory.instance.objectNode();
        ObjectNode updateResponseNode = JsonNodeFactory.instance.objectNode();

        ObjectNode updateResponseSchemaNode = JsonNodeFactory.instance.objectNode();

        updateResponseNode.put("description", "Succesful registration.");
        updateResponseSchemaNode.put("$ref", "#/definitions/updateResponse");

        updateResponseNode.set("schema", updateResponseSchemaNode);

        definitionsNode.set("updateResponse",
            buildUserUpdateResponseSchema(usModel, dm));

        updateResponsesNode.set("200", updateResponseNode);

        updateMethodNode.set("responses", updateResponsesNode);
        // Update is exposed as PUT on a templated path, while login and registration are POST; the
        // {userId} segment matches the userId path parameter by name.
        updateOperationNode.set("put", updateMethodNode);

        operationsByPath.put("/users/{userId}", updateOperationNode);
      }

      for (String path : operationsByPath.keySet()) {
        pathsNode.set(path, operationsByPath.get(path));
      }

      // All three sections are attached even when empty, so the root always carries definitions,
      // paths and tags.
      swagger.set("definitions", definitionsNode);
      swagger.set("paths", pathsNode);
      swagger.set("tags", tagsNode);

      return swagger;
    } catch (Exception e) {
      // The cause is kept, so the underlying exception from a model lookup or builder stays on the
      // stack trace.
      throw new WebException("Unable to compute the user services data", e);
    }
  }

  /**
   * Describes a body with username and password, typed from the user class attributes userName and
   * password. It also holds a nested device object whose six properties are typed from attributes
   * of the domain model's Device class.
   */
  private ObjectNode buildUserLoginRequestSchema(UserServicesModel usModel, DomainModel dm)
      throws Exception {
    ObjectNode loginRequestSchema = JsonNodeFactory.instance.objectNode();

    ClassModel userClass = usModel.getUserClass();
    ClassModel deviceClass = dm.getClassModel("Device");

    loginRequestSchema.put("required", true);

    ObjectNode schemaPropertiesNode = JsonNodeFactory.instance.objectNode();

    schemaPropertiesNode.set("username", computeGenericPropertyNode(
        getJsonType(userClass.getAttributeModel("userName"))));
    schemaPropertiesNode.set("password", computeGenericPropertyNode(
        getJsonType(userClass.getAttributeModel("password"))));

    ObjectNode deviceSchemaNode = JsonNodeFactory.instance.objectNode();
    deviceSchemaNode.put("type", "object");

    ObjectNode devicePropertiesNode = JsonNodeFactory.instance.objectNode();
    devicePropertiesNode.set("deviceId", computeGenericPropertyNode(
        getJsonType(deviceClass.getAttributeModel("deviceId"))));
    devicePropertiesNode.set("notificationDeviceId",
        computeGenericPropertyNode(
            getJsonType(deviceClass.getAttributeModel("notificationDeviceId"))));
    devicePropertiesNode.set(MODEL_FIELD, computeGenericPropertyNode(
        getJsonType(deviceClass.getAttributeModel("deviceModel"))));
    devicePropertiesNode.set(PLATFORM_FIELD,
        computeGenericPropertyNode(
            getJsonType(deviceClass.getAttributeModel("devicePlatform"))));
    devicePropertiesNode.set(PLATFORM_VERSION_FIELD,
        computeGenericPropertyNode(
            getJsonType(deviceClass.getAttributeModel("devicePlatformVersion"))));
    devicePropertiesNode.set(BROWSER_FIELD, computeGenericPropertyNode(
        getJsonType(deviceClass.getAttributeModel("deviceBrowser"))));

    deviceSchemaNode.set("properties", devicePropertiesNode);

    schemaPropertiesNode.set("device", deviceSchemaNode);

    loginRequestSchema.set("properties", schemaPropertiesNode);

    return loginRequestSchema;
  }

  /**
   * Describes username and password at the top level and a data object holding every user-class
   * attribute whose id is not in FORBIDDEN_REGISTRATION_DATA_ATTRIBUTES. For example, a user class
   * with userName, password and one other attribute yields a data object containing only that
   * other attribute.
   */
  private ObjectNode buildUserRegistrationRequestSchema(UserServicesModel usModel,
      DomainModel dm) throws Exception {

    ObjectNode registerRequestSchema = JsonNodeFactory.instance.objectNode();

    ClassModel userClass = usModel.getUserClass();

    registerRequestSchema.put("required", true);

    ObjectNode schemaPropertiesNode = JsonNodeFactory.instance.objectNode();

    schemaPropertiesNode.set("username", computeGenericPropertyNode(
        getJsonType(userClass.getAttributeModel("userName"))));
    schemaPropertiesNode.set("password", computeGenericPropertyNode(
        getJsonType(userClass.getAttributeModel("password"))));

    ObjectNode dataSchemaNode = JsonNodeFactory.instance.objectNode();
    dataSchemaNode.put("type", "object");

    ObjectNode dataPropertiesNode = JsonNodeFactory.instance.objectNode();

    for (AttributeModel attributeModel : userClass.getAttributes()) {
      // Filtering uses the attribute id while the output key is the property name, so how a
      // property is named has no effect on whether it is filtered.
      if (!FORBIDDEN_REGISTRATION_DATA_ATTRIBUTES.contains(attributeModel.getId())) {
        dataPropertiesNode.set(attributeModel.getPropertyName(),
            computeGenericPropertyNode(getJsonType(attributeModel)));
      }
    }

    dataSchemaNode.set("properties", dataPropertiesNode);

    schemaPropertiesNode.set("data", dataSchemaNode);

    registerRequestSchema.set("properties", schemaPropertiesNode);

    return registerRequestSchema;
  }

  /**
   * Describes oldPassword and newPassword, both typed from the password attribute. It also holds a
   * data object with every user attribute except password, plus one object per exported
   * association role chain that lists target keys to add and remove.
   */
  private ObjectNode buildUserUpdateRequestSchema(UserServicesModel usModel, DomainModel dm)
      throws Exception {
    ObjectNode updateRequestSchema = JsonNodeFactory.instance.objectNode();

    ClassModel userClass = usModel.getUserClass();

    updateRequestSchema.put("required", true);

    ObjectNode schemaPropertiesNode = JsonNodeFactory.instance.objectNode();

    schemaPropertiesNode.set("oldPassword", computeGenericPropertyNode(
        getJsonType(userClass.getAttributeModel("password"))));
    schemaPropertiesNode.set("newPassword", computeGenericPropertyNode(
        getJsonType(userClass.getAttributeModel("password"))));

    ObjectNode dataSchemaNode = JsonNodeFactory.instance.objectNode();
    dataSchemaNode.put("type", "object");

    ObjectNode dataPropertiesNode = JsonNodeFactory.instance.objectNode();

    for (AttributeModel attributeModel : userClass.getAttributes()) {
      if (!FORBIDDEN_UPDATE_DATA_ATTRIBUTES.contains(attributeModel.getId())) {
        dataPropertiesNode.set(attributeModel.getPropertyName(),
            computeGenericPropertyNode(getJsonType(attributeModel)));
      }
    }

    // Each entry of getAssociationRoles is a dot-separated chain of role ids, and every id is
    // resolved through the domain model.
    for (String roleChain : usModel.getAssociationRoles()) {
      List<String> exportedRoles = Lists
          .newArrayList(Splitter.on(".").split(roleChain));
      AssociationRoleModel assignedRole = null;

      String roleNameChain = "";

      // joins the property names of the chained roles with "_"
      for (String exportedRole : exportedRoles) {
        // assignedRole keeps the last role looked up, so the item type below comes from the final
        // role in the chain, not the first.
        assignedRole = dm.getAssociationRoleModel(exportedRole);
        roleNameChain += assignedRole.getPropertyName() + "_";
      }

      if (assignedRole != null) {
        // Strips the trailing underscore the loop leaves behind: roles with property names a and b
        // build a_b_, which becomes the data key a_b.
        roleNameChain = Strings2.substringBeforeLast(roleNameChain, "_");

        ObjectNode propertyNode = JsonNodeFactory.instance.objectNode();
        propertyNode.put("type", "object");

        ObjectNode rolePropertiesNode = JsonNodeFactory.instance.objectNode();

        ObjectNode arrayPropertyNode = JsonNodeFactory.instance.objectNode();

        ObjectNode roleNode = JsonNodeFactory.instance.objectNode();
        roleNode.put("type", "array");

        // Items are typed from the first key attribute of the target class only, so a key is
        // described as a single value even when the class has several key attributes; an empty key
        // list makes get(0) throw.
        arrayPropertyNode.put("type", getJsonType(
            assignedRole.getTargetClassModel().getKeyAttributes().get(0)));
        roleNode.set("items", arrayPropertyNode);

        // The same roleNode instance serves both added and removed, so the two arrays always share
        // one definition.
        rolePropertiesNode.set("added", roleNode);
        rolePropertiesNode.set("removed", roleNode);
        propertyNode.set("properties", rolePropertiesNode);

        dataPropertiesNode.set(roleNameChain, propertyNode);
      }
    }

    dataSchemaNode.set("properties", dataPropertiesNode);
    schemaPropertiesNode.set("data", dataSchemaNode);
    updateRequestSchema.set("properties", schemaPropertiesNode);

    return updateRequestSchema;
  }

  /**
   * Starts from the generic readable-attribute schema and adds back the fields that schema filters
   * out: token, username and userOID. It then adds a roles array of strings and one array of
   * target keys per association role chain.
   */
  private ObjectNode buildUserLoginResponseSchema(UserServicesModel usModel, DomainModel dm)
      throws Exception {
    ClassModel userClass = usModel.getUserClass();

    ObjectNode loginResponseSchemaNode = buildGenericUserResponseSchema(usModel, dm);
    ObjectNode loginResponsePropertiesNode = (ObjectNode) loginResponseSchemaNode
        .get("properties");

    loginResponsePropertiesNode.set("token", computeGenericPropertyNode(
        getJsonType(userClass.getAttributeModel("token"))));
    loginResponsePropertiesNode.set("username", computeGenericPropertyNode(
        getJsonType(userClass.getAttributeModel("userName"))));
    loginResponsePropertiesNode.set("userOID", computeGenericPropertyNode(
        getJsonType(userClass.getAttributeModel("userOID"))));

    ObjectNode rolesSchemaNode = computeGenericPropertyNode("array");

    ObjectNode rolesItemsNode = JsonNodeFactory.instance.objectNode();
    rolesItemsNode.put("type", "string");

    rolesSchemaNode.set("items", rolesItemsNode);

    loginResponsePropertiesNode.set("roles", rolesSchemaNode);

    for (String roleChain : usModel.getAssociationRoles()) {
      // Unlike the update request, each chain here is described directly as an array of keys, with
      // no added/removed wrapper object.
      ObjectNode assignedAssociationNode = computeGenericPropertyNode("array");
      ObjectNode associationItemsNode = JsonNodeFactory.instance.objectNode();

      List<String> exportedRoles = Lists
          .newArrayList(Splitter.on(".").split(roleChain));
      AssociationRoleModel assignedRole = null;

      String roleNameChain = "";

      for (String exportedRole : exportedRoles) {
        assignedRole = dm.getAssociationRoleModel(exportedRole);
        roleNameChain += assignedRole.getPropertyName() + "_";
      }

      if (assignedRole != null) {
        roleNameChain = Strings2.substringBeforeLast(roleNameChain, "_");
        String attributeType = getJsonType(
            assignedRole.getTargetClassModel().getKeyAttributes().get(0));
        associationItemsNode.put("type", attributeType);
      }
      assignedAssociationNode.set("items", associationItemsNode);
      // Association arrays are set after the fixed fields, so a chain whose joined name equals
      // token, username, userOID or roles replaces that field in the schema.
      loginResponsePropertiesNode.set(roleNameChain, assignedAssociationNode);
    }

    loginResponseSchemaNode.set("properties", loginResponsePropertiesNode);

    return loginResponseSchemaNode;
  }

  /**
   * Adds only the userName attribute back, keyed by its property name rather than the literal
   * username used by the login schemas; no token, userOID or association data is described.
   */
  private ObjectNode buildUserRegistrationResponseSchema(UserServicesModel usModel,
      DomainModel dm) throws Exception {
    ClassModel userClass = usModel.getUserClass();

    ObjectNode registrationResponseSchemaNode = buildGenericUserResponseSchema(usModel, dm);
    ObjectNode registrationResponsePropertiesNode = (ObjectNode) registrationResponseSchemaNode
        .get("properties");

    registrationResponsePropertiesNode.set(
        userClass.getAttributeModel("userName").getPropertyName(),
        computeGenericPropertyNode(
            getJsonType(userClass.getAttributeModel("userName"))));

    registrationResponseSchemaNode.set("properties",
        registrationResponsePropertiesNode);

    return registrationResponseSchemaNode;
  }

  /**
   * Matches the registration response, plus one array of target keys per association role chain,
   * built the same way as in the login response.
   */
  private ObjectNode buildUserUpdateResponseSchema(UserServicesModel usModel, DomainModel dm)
      throws Exception {
    ClassModel userClass = usModel.getUserClass();

    ObjectNode updateResponseSchemaNode = buildGenericUserResponseSchema(usModel, dm);
    ObjectNode updateResponsePropertiesNode = (ObjectNode) updateResponseSchemaNode
        .get("properties");

    updateResponsePropertiesNode.set(userClass.getAttributeModel("userName").getPropertyName(),
        computeGenericPropertyNode(
            getJsonType(userClass.getAttributeModel("userName"))));

    for (String roleChain : usModel.getAssociationRoles()) {
      ObjectNode assignedAssociationNode = computeGenericPropertyNode("array");
      ObjectNode associationItemsNode = JsonNodeFactory.instance.objectNode();

      List<String> exportedRoles = Lists
          .newArrayList(Splitter.on(".").split(roleChain));
      AssociationRoleModel assignedRole = null;

      String roleNameChain = "";

      for (String exportedRole : exportedRoles) {
        assignedRole = dm.getAssociationRoleModel(exportedRole);
        roleNameChain += assignedRole.getPropertyName() + "_";
      }

      if (assignedRole != null) {
        roleNameChain = Strings2.substringBeforeLast(roleNameChain, "_");
        String attributeType = getJsonType(
            assignedRole.getTargetClassModel().getKeyAttributes().get(0));
        associationItemsNode.put("type", attributeType);
      }
      assignedAssociationNode.set("items", associationItemsNode);
      updateResponsePropertiesNode.set(roleNameChain, assignedAssociationNode);
    }

    updateResponseSchemaNode.set("properties", updateResponsePropertiesNode);

    return updateResponseSchemaNode;
  }

  /**
   * Shared base for all three responses: an object whose properties are the user attributes that
   * usModel reports as readable and whose ids are outside FORBIDDEN_REGISTRATION_DATA_ATTRIBUTES.
   * Callers fetch its properties node and extend it in place.
   */
  private ObjectNode buildGenericUserResponseSchema(UserServicesModel usModel, DomainModel dm)
      throws Exception {
    ObjectNode userOperationResponseSchema = JsonNodeFactory.instance.objectNode();

    ClassModel userClass = usModel.getUserClass();

    ObjectNode schemaPropertiesNode = JsonNodeFactory.instance.objectNode();

    for (AttributeModel attributeModel : userClass.getAttributes()) {
      if (usModel.isReadAllowed(attributeModel)
          && !FORBIDDEN_REGISTRATION_DATA_ATTRIBUTES.contains(attributeModel.getId())) {
        ObjectNode attributeNode = JsonNodeFactory.instance.objectNode();
        // Built inline rather than through computeGenericPropertyNode, but yields the same single
        // type field.
        attributeNode.put("type", getJsonType(attributeModel));
        schemaPropertiesNode.set(attributeModel.getPropertyName(), attributeNode);
      }

    }

    userOperationResponseSchema.set("properties", schemaPropertiesNode);

    return userOperationResponseSchema;
  }

  /**
   * Wraps a JSON type name in a fresh node holding only a type field. A new node per call keeps
   * properties from sharing instances, so callers such as the array builders can add items to it
   * safely.
   */
  private ObjectNode computeGenericPropertyNode(String nodeType) {
    ObjectNode propertyNode = JsonNodeFactory.instance.objectNode();
    propertyNode.put("type", nodeType);

    return propertyNode;
  }
}
