/*
 * Handles the JSON login POST. It reads a username and password from the request body, finds the
 * matching user of the configured user class and makes sure that user has a current token, an
 * expiration date and a secret key. When the body also carries a "device" object, it creates or
 * updates a Device record tied to the user. All database work runs in one transaction per request,
 * and the user JSON goes back only after commit. Any failure rolls back and is passed to the
 * shared error handler, and the session is invalidated whatever the outcome.
 */
package com.cyderex.web.mvc.controllers.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.data.Beans;
import com.cyderex.data.crypto.CryptAlgorithm2;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.TransactionSupport;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.security.AuthorizationTokens;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.web.mvc.resource.Headers;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class AuthenticationController extends AbstractDataController {
    /**
     * Together with FORWARD_SUFFIX this forms the mapped path "users/login.auth.do".
     */
    public static final String LOGIN_PATH = "users/login";
    public static final String FORWARD_SUFFIX = ".auth.do";
    
    /**
     * The first name in each pair passed to getOptionalDeviceValue is tried first, and the
     * "device..." name is the fallback.
     */
    private static final String MODEL_ATTR = "model";
    private static final String PLATFORM_ID = "platform";
    private static final String PLATFORM_VERSION_ID = "platformVersion";
    private static final String BROWSER_ID = "browser";
    /**
     * Returned by getOptionalDeviceValue in place of null when a device field is absent, so
     * callers get this string rather than null for missing values.
     */
    private static final String NULL_PLACEHOLDER = "$$NULL$$";
    
     
    @RequestMapping(value = LOGIN_PATH + FORWARD_SUFFIX, method = RequestMethod.POST)
    public void authenticate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        logDebug("================== Entering Authentication Controller ==================");
        
        // Headers are set before the transaction starts, so error responses written by
        // handleDataException carry them too.
        Headers.newBuilder().accessControl(Method.POST).contentType(ContentType.JSON).apply(response);

        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();
        NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        TransactionSupport txSupport = new TransactionSupport(context);
        try {
            txSupport.beginTransaction();
                
            // The body is checked and parsed inside the try, so a bad body rolls back and goes
            // through the same error path.
            checkJsonRequest(request);
            JsonNode userCredentials = parseJsonRequest(request);

            JsonNode username = userCredentials.get("username");
            JsonNode password = userCredentials.get("password");
            
            // Both fields must be present, though either may be empty; if one is absent the
            // request fails with 400 before any lookup.
            if(username == null || password == null){
                throw new WebSecurityException("Invalid request document").badRequest();
            }
            
            // A null result covers both an unknown username and a failed password verification, so
            // the client cannot tell the two apart.
            JsonNode userObject = getUser(username.asText(), password.asText(), request, txSupport, context);

            if (userObject == null) {
                throw new WebSecurityException("Invalid username or password").badRequest();
            }

            // Device registration is optional and runs in the same transaction. A "device" value
            // that is not a JSON object fails the cast and is reported as a generic error.
            if(userCredentials.has("device")){
                AttributeModel userOidAttribute = getRTXManager().getModelService().
                                                    getDomainModel().
                                                        getAttributeModel("userOID");
                // The user OID is read back from the response JSON, converted to the XSD type that
                // matches the domain model type of "userOID".
                updateDeviceClass(JsonDocumentUtils.getValue((ObjectNode) userObject, 
                                                             "userOID", 
                                                             XsdBaseType.getByWebMlType(userOidAttribute.getType().typeName)), 
                                  (ObjectNode)userCredentials.get("device"), 
                                  request,
                                  context);
            }

            // Commit happens before serialization, so a 200 body is written only for data already
            // persisted.
            txSupport.commitTransaction();
            response.setStatus(HttpServletResponse.SC_OK);

            serializeResponse(userObject, request, response);
        } catch (WebException e) {
            // A WebException keeps its own status; any other throwable is wrapped in an
            // RTXException before handling.
            txSupport.rollbackTransaction();
            
            handleDataException(e, request, response);
        } catch (Throwable t) {
            txSupport.rollbackTransaction();

            handleDataException(new RTXException("Error autenticating user", t), request, response);
        } finally {
            // Runs after success or failure alike; the login is stateless from the session's point
            // of view.
            invalidateSession(request, status);
        }
        
        logDebug("================== Leaving Authentication Controller ==================");
    }
    
    @SuppressWarnings("unchecked")
    private JsonNode getUser(String username, String password, HttpServletRequest request, TransactionSupport txSupport, NavigationContext context) throws Exception {
        
        JsonNode userData = null;
        RTXManager rtx = getRTXManager();
        ModelService ms = rtx.getModelService();
        DomainModel dm = ms.getDomainModel();
        
        // Token and secret-key attributes are checked before the try, so their absence surfaces as
        // a plain RTXException rather than the wrapped "Unable to retrieve user" error.
        ClassModel userClass = WSService.get(rtx).getUserServicesModel().getUserClass();
        AttributeModel usernameAttr = userClass.getAttributeModel("userName");
        AttributeModel passwordAttr = userClass.getAttributeModel("password");
        AttributeModel tokenAttr = userClass.getAttributeModel("token");
        AttributeModel secretKeyAttr = userClass.getAttributeModel("secretKey");
        if(secretKeyAttr == null){
            throw new RTXException("Missing user secret-key attribute");
        }

        AttributeModel tokenExpDateAttr = userClass.getAttributeModel("tokenExpirationDate");
        
        if(tokenAttr == null || tokenExpDateAttr == null ){
            throw new RTXException("Missing token management attributes on User domain class");
        }
        
        try {
            ClassDataUpdater updater = new ClassDataUpdater(userClass, context, rtx);

            //load the user with username and password
            Map<String, Object> usernameAndPassword = new HashMap<String, Object>();
            usernameAndPassword.put(usernameAttr.getId(), username);
            Object user = null;
            
            // With CryptAlgorithm2 the user is looked up by username alone and the stored hash is
            // checked with verify. Otherwise the password becomes a second query criterion, and
            // matching is left to the lookup.
            if(passwordAttr.getCryptAlgorithm() instanceof CryptAlgorithm2){
                user = updater.retrieveClassObjectByAttributes(usernameAndPassword);
                if(user != null){
                    String dbPassword = Beans.asString(
                                            Beans.getProperty(user, 
                                                passwordAttr.getPropertyName()));
                    if(!((CryptAlgorithm2)passwordAttr.getCryptAlgorithm()).verify(password, dbPassword)){
                        user = null;//Invalid password
                    }                        
                }
            } else{
                usernameAndPassword.put(passwordAttr.getId(), password);   
                user = updater.retrieveClassObjectByAttributes(usernameAndPassword);
            }

            // Token, expiration and secret key changes are collected into one map so the user is
            // written at most once.
            if(user != null){
                String token = Beans.asString(
                                    Beans.getProperty(user, tokenAttr.getPropertyName()));
                
                Map<String, Object> attributesToUpdate = new HashMap<String, Object>();
                
                // A new token is computed when none is stored or the stored one is no longer
                // valid; a still-valid token is reused unchanged.
                if(StringUtils.isBlank(token) || !AuthorizationTokens.hasValidToken(user, ms)){
                    token = AuthorizationTokens.computeToken(username, password);
                    attributesToUpdate.put(tokenAttr.getId(), 
                                        token);
                
                    long tokenDuration = WSService.get(rtx).getUserServicesModel().getTokenDuration(); 
                    // A duration of -1 means the expiration date is left untouched. Otherwise it
                    // is in milliseconds from now; for example 3600000 expires the token one hour
                    // after login.
                    if(tokenDuration != -1){
                        Timestamp expirationDate = new Timestamp(System.currentTimeMillis() + tokenDuration);
                        attributesToUpdate.put( tokenExpDateAttr.getId(), expirationDate);
                    }
                
                }
                
                String secretKey = Beans.asString(
                        Beans.getProperty(user, secretKeyAttr.getPropertyName()));
                // A secret key is generated only when blank, so once set it stays the same across
                // logins.
                if(StringUtils.isBlank(secretKey)) {
                    attributesToUpdate.put( secretKeyAttr.getId(), AuthorizationTokens.computeSecretKey());
                }
                
                // Logins that change nothing skip the update; otherwise the object returned by
                // updateAttributes replaces the user for the reads below.
                if(! attributesToUpdate.isEmpty()){
                    //update the user
                    user = updater.updateAttributes(user, attributesToUpdate);
                }
                
                Collection<?> roles = (Collection<?>) Beans.getProperty(user, 
                                                            dm.getAssociationRoleModel("User2Role").getPropertyName());
                // Forces the lazily loaded roles collection to load while the transaction is still
                // open, so buildLoginResponse can read it.
                Hibernate.initialize(roles);
                
                /*
                 * Initialize associations
                 */
                Object userOid = Beans.getProperty(user, dm.getAttributeModel("userOID").getPropertyName());
                
                // Associations are fetched by the user's OID and passed with the token and roles
                // into the login JSON.
                Map<String, Object[]> exportedAssociations = getExportedAssociations(rtx, userOid, updater, userClass);
                userData = buildLoginResponse(userClass, user, token, roles, exportedAssociations, ms, dm);
            }
            
            return userData;

        } catch (Throwable e) {
            // Every failure inside the lookup, including verification and update errors, is
            // rethrown with the username in the message.
            throw new RTXException("Unable to retrieve user " + username, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void updateDeviceClass(Object userOid, ObjectNode device, HttpServletRequest request, NavigationContext context) throws RTXException{
        try {
            RTXManager rtx = getRTXManager();

            //update device class data
            ClassModel deviceClass = rtx.getModelService().getDomainModel().getClassModel("Device");

            // The creator serves both for the existence lookups and for creating a new device.
            ClassDataCreator creator = new ClassDataCreator(deviceClass, context, rtx);

            //check if device data already exists
            String notificationDeviceId = getOptionalDeviceValue(device, "notificationDeviceId");
            // Each value falls back to NULL_PLACEHOLDER when neither of its JSON names is present.
            String platform = getOptionalDeviceValue(device, PLATFORM_ID, "devicePlatform");
            String model = getOptionalDeviceValue(device, MODEL_ATTR, "deviceModel");
            String deviceId = getOptionalDeviceValue(device, "deviceId");
            String platformVersion = getOptionalDeviceValue(device, PLATFORM_VERSION_ID, "devicePlatformVersion");
            String browser = getOptionalDeviceValue(device, BROWSER_ID, "deviceBrowser");

            DomainModel dm = rtx.getModelService().getDomainModel();
            // A device is matched first by deviceId; only when that finds nothing is
            // notificationDeviceId tried.
            Object oldDevice = creator.retrieveClassObjectByAttribute(
                    dm.getAttributeModel("deviceId"), 
                    deviceId);

            if(oldDevice == null && notificationDeviceId != null) {
                oldDevice = creator.retrieveClassObjectByAttribute(
                        dm.getAttributeModel("notificationDeviceId"), 
                            notificationDeviceId);
            }

            // A new device is created linked to the user; an existing one is updated with the
            // request values and linked to this user.
            if(oldDevice == null){
                creator.createDevice(deviceId, notificationDeviceId, model, 
                        platform, platformVersion, browser, userOid);

            } else{
                ClassDataUpdater updater = new ClassDataUpdater(deviceClass, context, rtx);
                //update the device and associate to the user

                updater.updateDevice(oldDevice, deviceId, notificationDeviceId, model, 
                                        platform, platformVersion, browser,  userOid);
            }
        } catch (Exception e) {
            // Any failure is wrapped, reaching authenticate as a non-Web error so the whole login
            // rolls back.
            throw new RTXException("Unable to update Device class", e);
        }
    }

    /**
     * Answers CORS preflight for the login endpoint with POST-only headers.
     */
    public static void handleOptionsRequest(HttpServletRequest request, HttpServletResponse response) {
        Headers.newBuilder().options(Method.POST).accessControl().apply(response);
    }
    
    /**
     * Names are tried in order and the first present one wins. For ("platform", "devicePlatform")
     * with only "devicePlatform" in the JSON, that value is returned; with neither,
     * NULL_PLACEHOLDER is returned.
     */
    private String getOptionalDeviceValue(ObjectNode device, String ... attributeNames) throws Exception{
        for(String attributeName : attributeNames){
            if(device.has(attributeName)){
                return (String) JsonDocumentUtils.getValue(device, attributeName, XsdBaseType.STRING);
            }
        }
     
        return NULL_PLACEHOLDER;
    }

}
