/*
 * Serves as the shared base for JSON data-service controllers. It gates requests (login allowed,
 * valid authorization token, JSON content type), reads an optionally gzipped JSON object body, and
 * writes JSON responses, gzipping them when the client accepts it. It also builds the
 * user-identity JSON returned after login or update from the domain model's user attributes, known
 * roles and exported association role chains. Exceptions are turned into JSON error bodies with
 * matching HTTP status codes. The association map consumed by buildLoginResponse and the three-map
 * buildUserJsonData comes from getExportedAssociations, whose keys are dotted role-id chains.
 */
package com.cyderex.web.mvc.controllers.data;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.cyderex.data.Beans;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.EmptyBlob;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.validation.ValidatingElement;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.security.AuthorizationTokens;
import com.cyderex.rtx.security.UserIdentity;
import com.cyderex.rtx.validation.ValidationErrors;
import com.cyderex.rtx.ws.UserServicesModel;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.web.mvc.controllers.AbstractController;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.web.mvc.resource.Headers;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.ws.ContentType;
import com.cyderex.xsd.DateTime;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Package-private base; subclasses reach the RTX manager and logging through AbstractController.
 */
class AbstractDataController extends AbstractController {

  /**
   * Runs two checks in order, each failing with 403: first whether the user-services model allows
   * login at all, then whether the handler's user bean holds a valid token. A disabled endpoint is
   * therefore rejected before any token lookup.
   */
  protected void checkAuthorizationToken(ClassDataHandler dataHandler,
      HttpServletRequest request,
      RTXManager rtx) throws Exception {
    WSService wsService = WSService.get(rtx);
    if (!wsService.getUserServicesModel().isLoginAllowed()) {
      throw new WebSecurityException("Invalid service endpoint")
          .statusCode(HttpServletResponse.SC_FORBIDDEN);
    }
    User user = dataHandler.getUser();
    if (!AuthorizationTokens
        .hasValidToken(user.getBean(), rtx.getModelService())) {
      throw new WebSecurityException("Invalid authorization token")
          .statusCode(HttpServletResponse.SC_FORBIDDEN);
    }
  }

  /**
   * Rejects a body whose declared content type is not JSON with a 400; the message echoes the raw
   * header value.
   */
  protected void checkJsonRequest(HttpServletRequest request)
      throws Exception {
    if (!ContentType.of(request.getContentType()).isJson()) {
      throw new WebSecurityException(
          "Invalid content-type " + request.getContentType())
              .badRequest();
    }
  }

  /**
   * A WebException keeps its own status code and message in the body; any other throwable yields
   * 500 with a generic message, so its text never reaches the client. The body has the form
   * {"error-message": "..."}.
   */
  protected void handleDataException(Throwable t, HttpServletRequest request,
      HttpServletResponse response)
      throws WebException {
    try {
      logError("Unable to perform data-service request", t);
      ObjectNode document = JsonNodeFactory.instance.objectNode();
      if (t instanceof WebException) {
        response.setStatus(((WebException) t).getStatusCode());
        document.put("error-message", t.getMessage());
      } else {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        document.put("error-message", "Internal server error");
      }
      JsonDocumentUtils.serialize(document, response.getWriter());
    } catch (Throwable e) {
      // If writing the error body itself fails, the original throwable, not the write failure,
      // becomes the cause.
      throw new WebException("Internal server error", t);
    }
  }

  /**
   * Requires a ValidationException somewhere in the cause chain of t. If there is none, the chain
   * lookup fails inside the try and surfaces as a WebException "Internal server error". Messages
   * are localized with the default locale, not the request's.
   */
  protected void handleValidationException(Throwable t,
      HttpServletRequest request,
      HttpServletResponse response) throws WebException {
    try {
      logError("Unable to perform data-service request", t);

      // Walks the cause chain, so a ValidationException wrapped in other exceptions is still
      // found.
      int indexOf = ExceptionUtils.indexOfThrowable(t, ValidationException.class);
      ValidationException ve = (ValidationException) ExceptionUtils.getThrowableList(t).get(indexOf);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      ObjectNode document = JsonNodeFactory.instance.objectNode();
      Locale locale = getRTXManager().getLocalizationService().getDefaultLocale();
      // Groups messages by validating element in insertion order. For example, two errors on
      // element "email" and one on "name" serialize as {"email":["m1","m2"],"name":["m3"]}.
      Multimap<ValidatingElement, String> errors = ArrayListMultimap.create();
      for (ValidationError error : ve.getErrors()) {
        errors.put(error.getValidatingElement(),
            ValidationErrors.computeMessage(error, locale, getRTXManager()));
      }
      for (ValidatingElement ve2 : errors.keySet()) {
        Collection<String> collection = errors.get(ve2);
        ArrayNode array = JsonNodeFactory.instance.arrayNode();
        for (String msg : collection) {
          array.add(msg);
        }
        // Keys are element names; two elements sharing a name would overwrite each other's array.
        document.set(ve2.getName(), array);
      }
      JsonDocumentUtils.serialize(document, response.getWriter());
    } catch (Throwable e) {
      throw new WebException("Internal server error", t);
    }
  }

  /**
   * Builds the login identity: token, userOID and userName keyed by their attribute ids, then
   * every readable user attribute, then "roles", then one array per exported association chain.
   * Each value is typed through the XSD type matching the attribute's model type.
   */
  protected JsonNode buildLoginResponse(ClassModel userClass, Object user,
      String token, Collection<?> roles,
      Map<String, Object[]> exportedAssociations,
      ModelService m, DomainModel dm)
      throws Exception {
    UserIdentity userIdentity = new UserIdentity();
    AttributeModel userOidAttribute = dm.getAttributeModel("userOID");
    AttributeModel usernameAttribute = dm.getAttributeModel("userName");

    Object userOid = Beans.getProperty(user, userOidAttribute.getPropertyName());
    Object username = Beans.getProperty(user, usernameAttribute.getPropertyName());

    JsonDocumentUtils.setValue(userIdentity, "token", XsdBaseType
        .getByWebMlType(dm.getAttributeModel("token").getType().typeName), token);
    JsonDocumentUtils.setValue(userIdentity, userOidAttribute.getId(), XsdBaseType
        .getByWebMlType(userOidAttribute.getType().typeName), userOid);
    JsonDocumentUtils.setValue(userIdentity, usernameAttribute.getId(), XsdBaseType
        .getByWebMlType(usernameAttribute.getType().typeName), username);

    setUserAttributes(userIdentity, user, userClass, dm);

    // export authenticated user roles
    ArrayNode rolesNode = JsonNodeFactory.instance.arrayNode();
    for (Object bean : roles) {
      // The role name is read through the model's Role.roleName property. Names with no role model
      // are dropped, so the array lists only roles the model defines.
      String roleName = BeanHelper
          .asString(Beans.getProperty(bean, dm.getClassModel("Role").getAttributeModel("roleName").getPropertyName()));
      // skip roles unknown to the model
      if (m.getRoleModelByName(roleName) == null) {
        continue;
      }
      rolesNode.add(roleName);
    }
    userIdentity.set("roles", rolesNode);

    // export configured associations role
    for (String key : exportedAssociations.keySet()) {
      // A key such as "r1.r2" becomes the role ids [r1, r2]. The node name joins their property
      // names with "_", e.g. "orders" and "items" give "orders_items_", trimmed below to
      // "orders_items". The OIDs are rendered through the first key attribute of the last role's
      // target class.
      List<String> roleChain = Lists.newArrayList(Splitter.on(".").split(key));
      AssociationRoleModel finalRoleModel = dm.getAssociationRoleModel(roleChain.get(roleChain.size() - 1));
      StringBuilder nodeKey = new StringBuilder();
      for (String roleId : roleChain) {
        AssociationRoleModel role = dm.getAssociationRoleModel(roleId);
        nodeKey.append(role.getPropertyName());        
        nodeKey.append("_");
      }
      userIdentity.set(nodeKey.substring(0, nodeKey.length() - 1).toString(), JsonResultAdapter.toArrayNode(
          exportedAssociations.get(key),
          finalRoleModel.getTargetClassModel().getKeyAttributes().get(0)));

    }
    return userIdentity;
  }

  /**
   * Without associations, afterUpdate is false, so token and userOID are not added back after the
   * attribute loop.
   */
  protected JsonNode buildUserJsonData(ClassModel userClass, Object user, ObjectNode originalUserObject, DomainModel dm)
      throws Exception {
    UserIdentity userIdentity = new UserIdentity();

    setUserAttributes(userIdentity, user, userClass, originalUserObject, false, dm);

    return userIdentity;
  }

  /**
   * Passes afterUpdate true, which adds the token and userOID properties. Afterwards the "token"
   * entry and the entry named after the user class's first key attribute property are removed from
   * the result.
   */
  protected JsonNode buildUserJsonData(ClassModel userClass, Object user,
      ObjectNode originalUserObject, DomainModel dm, 
      Map<String, Object[]> exportedAssociations)
      throws Exception {
    UserIdentity userIdentity = new UserIdentity();

    setUserAttributes(userIdentity, user, userClass, originalUserObject, true, dm);
    
    // export configured associations role
    for (String key : exportedAssociations.keySet()) {
      List<String> roleChain = Lists.newArrayList(Splitter.on(".").split(key));
      AssociationRoleModel finalRoleModel = dm.getAssociationRoleModel(roleChain.get(roleChain.size() - 1));      
      StringBuilder nodeKey = buildRoleKey(roleChain, dm);        
      userIdentity.set(nodeKey.substring(0, nodeKey.length() - 1).toString(),
          JsonResultAdapter.toArrayNode(exportedAssociations.get(key),
              finalRoleModel.getTargetClassModel().getKeyAttributes().get(0)));  
    }   
    userIdentity.remove("token");
    userIdentity.remove(userClass.getKeyAttributes().get(0).getPropertyName());
    return userIdentity;
  }

  /**
   * Gives the same name as the inline loop in buildLoginResponse, including the trailing "_" that
   * callers strip.
   */
  private StringBuilder buildRoleKey(List<String> roleChain, DomainModel dm) throws Exception {
    StringBuilder nodeKey = new StringBuilder();
    for (String roleId : roleChain) {
      AssociationRoleModel role = dm.getAssociationRoleModel(roleId);
      nodeKey.append(role.getPropertyName());        
      nodeKey.append("_");
    }
    return nodeKey;
  }
  
  /**
   * Requires the domain model to define a secretKey attribute; it is read from the user and passed
   * to every blob identifier. Each readable attribute is emitted: blobs as identifier strings
   * keyed with the user's ClassKey, other values typed by their model type, and nulls as explicit
   * JSON null so the key is always present.
   */
  private void setUserAttributes(ObjectNode parentNode, Object user, ClassModel userClass, DomainModel dm) throws Exception {
    ClassKey classKey = ClassKey.of(userClass).setFrom(user);
    AttributeModel secretKeyAttr = dm.getAttributeModel("secretKey");
    if (secretKeyAttr == null) {
      throw new RTXException("Missing user secret-key attribute");
    }
    String secretKey = (String) Beans.getProperty(user, secretKeyAttr.getPropertyName());
    UserServicesModel usModel = WSService.get(getRTXManager()).getUserServicesModel(); 
    for (AttributeModel attribute : userClass.getAttributes()) {
      if (!usModel.isReadAllowed(attribute)) continue;
      Object value = Beans.getProperty(user, attribute.getPropertyName());
      if (attribute instanceof BlobAttributeModel) {
        // A null blob id, for example when BlobIdentifier yields none, is written as JSON null in
        // the else branch.
        value = BlobIdentifier.of(classKey, (BlobAttributeModel) attribute, (Blob) value, secretKey).getId();
        if (value != null) {
          JsonDocumentUtils.setValue(parentNode, attribute.getPropertyName(), XsdBaseType.STRING, value);
        } else {
          parentNode.set(attribute.getPropertyName(), JsonNodeFactory.instance.nullNode());      
        }
      } else if (value != null) {
        JsonDocumentUtils.setValue(parentNode, attribute.getPropertyName(),
            XsdBaseType.getByWebMlType(attribute.getType().typeName), value);
      } else {
        parentNode.set(attribute.getPropertyName(), JsonNodeFactory.instance.nullNode());      
      }
    }
  }
  
  /**
   * Same as the four-argument variant except for blob attributes whose value on the user is null;
   * these consult the request object's "data" member. originalUserObject must be non-null whenever
   * such an attribute is readable.
   */
  private void setUserAttributes(ObjectNode parentNode, Object user,
      ClassModel userClass,
      ObjectNode originalUserObject, boolean afterUpdate, DomainModel dm) throws Exception {
    ClassKey classKey = ClassKey.of(userClass).setFrom(user);
    AttributeModel secretKeyAttr = dm.getAttributeModel("secretKey");
    if (secretKeyAttr == null) {
      throw new RTXException("Missing user secret-key attribute");
    }
    String secretKey = (String) Beans.getProperty(user, secretKeyAttr.getPropertyName());
    UserServicesModel usModel = WSService.get(getRTXManager()).getUserServicesModel();
    // export configured user attributes
    for (AttributeModel attribute : userClass.getAttributes()) {
      if (!usModel.isReadAllowed(attribute))
        continue;
      Object value = Beans.getProperty(user, attribute.getPropertyName());

      if (attribute instanceof BlobAttributeModel) {
        // Null blob cases: data[attr] equal to "empty" gives the EmptyBlob identifier. Any other
        // data[attr], or data present without attr, gives an identifier built from the null blob.
        // With no "data" member at all, the value stays null and becomes JSON null.
        if (value == null) {
          if (originalUserObject.has("data")) {
            if (originalUserObject.get("data").has(attribute.getPropertyName())) {
              String blobValue = (String) JsonDocumentUtils.getValue((ObjectNode) originalUserObject.get("data"),
                  attribute.getPropertyName(), XsdBaseType.STRING);
              if ("empty".equals(blobValue)) {
                value = BlobIdentifier.of(classKey, (BlobAttributeModel) attribute, EmptyBlob.INSTANCE, secretKey)
                    .getId();
              } else {
                value = BlobIdentifier.of(classKey, (BlobAttributeModel) attribute, (Blob) value, secretKey).getId();
              }
            } else {
              value = BlobIdentifier.of(classKey, (BlobAttributeModel) attribute, (Blob) value, secretKey).getId();
            }
          }
        } else {
          value = BlobIdentifier.of(classKey, (BlobAttributeModel) attribute, (Blob) value, secretKey).getId();
        }
        if (value != null) {
          JsonDocumentUtils.setValue(parentNode, attribute.getPropertyName(), XsdBaseType.STRING, value);
        } else {
          parentNode.set(attribute.getPropertyName(), JsonNodeFactory.instance.nullNode());
        }
      } else if (value != null) {
        JsonDocumentUtils.setValue(parentNode, attribute.getPropertyName(),
            XsdBaseType.getByWebMlType(attribute.getType().typeName), value);
      } else {
        parentNode.set(attribute.getPropertyName(), JsonNodeFactory.instance.nullNode());
      }
    }

    // Uses the user class's own token and userOID attribute models; both must exist there or the
    // lookups fail.
    if (afterUpdate) {
        //we add the token and the oid for the update case
        AttributeModel tokenAttribute = userClass.getAttributeModel("token");
        JsonDocumentUtils.setValue(parentNode, tokenAttribute.getPropertyName(), 
            XsdBaseType.getByWebMlType(tokenAttribute.getType().typeName), 
            Beans.getProperty(user, tokenAttribute.getPropertyName()));

        AttributeModel oidAttribute = userClass.getAttributeModel("userOID");
        JsonDocumentUtils.setValue(parentNode, oidAttribute.getPropertyName(),
            XsdBaseType.getByWebMlType(oidAttribute.getType().typeName),
            Beans.getProperty(user, oidAttribute.getPropertyName()));
    }

  }

  /**
   * Chooses gzip decoding from the request headers via Requests.isGZip. Any failure, including a
   * root that is an array or scalar, becomes a 400 WebException carrying the cause.
   */
  protected ObjectNode parseJsonRequest(HttpServletRequest request) throws WebException {
    try {
      // read json from request
      JsonNode requestData = null;
      if (Requests.isGZip(request)) {
        requestData = JsonDocumentUtils.parse(new GZIPInputStream(request.getInputStream()));
      } else {
        requestData = JsonDocumentUtils.parse(request.getInputStream());
      }
      if (!(requestData instanceof ObjectNode)) {
        throw new IllegalArgumentException("The JSON document must be a single object");
      }
      return (ObjectNode) requestData;
    } catch (Throwable t) {
      throw new WebException("Cannot parse JSON request", t).badRequest();
    }
  }

  protected void serializeResponse(JsonNode nodeToWrite, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    // compress the response if the client accepts gzip
    boolean gzip = Requests.isGZipAccepted(request);
    OutputStream out = null;
    // The gzip header is set before the output stream is used, so it is sent ahead of the body
    // bytes.
    if (gzip) {
      Headers.setGZip(response);
      out = new GZIPOutputStream(response.getOutputStream());
    } else {
      out = response.getOutputStream();
    }

    JsonFactory jsonFactory = new JsonFactory();
    JsonGenerator jsonGenerator = null;
    try {
      jsonGenerator = jsonFactory.createGenerator(out);
      // Jackson's writeTree needs a codec on the generator; without one it cannot write the tree.
      jsonGenerator.setCodec(new ObjectMapper());
      jsonGenerator.writeTree(nodeToWrite);
    } finally {
      if (out != null && gzip) {
        ((GZIPOutputStream) out).finish();
      }
      if (jsonGenerator != null) {
        jsonGenerator.flush();
      }
    }
  }

  /**
   * @return the parsed delta time-stamp, or null if the parameter is null or
   *         empty
   */
  protected Timestamp getDelta(HttpServletRequest request) throws WebException {
    // A malformed value gives a 400 whose message contains the raw parameter.
    String delta = request.getParameter("delta");
    try {
      return !StringUtils.isEmpty(delta) ? DateTime.parseDatetime(delta) : null;
    } catch (Throwable t) {
      throw new WebException("Unable to parse delta " + delta, t).badRequest();
    }
  }

  protected String getServerTimestampStr(long value) throws Exception {
    // The time zone is included unless the project property is exactly "false". A missing property
    // (null) or "FALSE" still includes it.
    return DateTime.formatDatetime(new Date(value),
        !"false".equals(getRTXManager().getModelService().getProjectProperty("xsd.dateTime.formatWithTimeZone")));
  }

  /**
   * Builds one entry per association role chain configured in the user-services model, mapping the
   * dotted chain to the OIDs reached from userKey. The result is the map fed to buildLoginResponse
   * and buildUserJsonData. An empty configuration yields an empty map.
   */
  protected Map<String, Object[]> getExportedAssociations(RTXManager rtx, Object userKey, ClassDataUpdater updater,
      ClassModel userClassModel)
      throws Exception {
    Set<String> associations = WSService.get(rtx).getUserServicesModel().getAssociationRoles();
    Map<String, Object[]> exportedAssociations = Maps.newHashMap();
    for (String association : associations) {
      exportedAssociations.put(association, getChildrenOids(association, userKey, updater, userClassModel));
    }
    return exportedAssociations;
  }

  private Object[] getChildrenOids(String roleChain, Object userKey, ClassDataUpdater updater, ClassModel userClassModel)
      throws Exception {
    // Resolves the whole chain in the updater, starting from the user's key in the given user
    // class.
    return updater.getOidsFromRoleChain(roleChain, userKey, userClassModel);
  }

}
