/*
 * Serves JSON endpoints that register a new user (POST) and update an existing one (PUT), and sets
 * the headers for their OPTIONS preflights. Each handler sets the response headers and checks that
 * the user-services model allows the operation. It then opens a transaction on the request's
 * navigation context, parses the JSON body and works through a ClassDataCreator or
 * ClassDataUpdater built for the configured user class. Finally it serializes the resulting user
 * and commits. Any failure rolls back and goes to handleValidationException or
 * handleDataException, and the session is invalidated in every case.
 */
package com.cyderex.web.mvc.controllers.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.data.Beans;
import com.cyderex.data.crypto.CryptAlgorithm;
import com.cyderex.data.crypto.CryptAlgorithm2;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.TransactionSupport;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class UsersServicesController extends AbstractDataController {
	
	/**
	 * handleOptionsRequest checks the servlet path against this prefix, with a leading slash
	 * added, to tell registration preflights from update preflights.
	 */
	public static final String REGISTER_USER_PATH_PREFIX = "users/register";
	public static final String REGISTER_USER_FORWARD_PATH = "registerUser.do";

	public static final String USER_PATH_PREFIX = "users";
	public static final String UPDATE_USER_FORWARD_PATH = "updateUser.do";

	/**
	 * Top-level keys of the JSON request body; PASSWORD_FIELD is also used as the id of the
	 * password attribute model when an update checks the old password.
	 */
	private static final String USERNAME_FIELD = "username";
	private static final String PASSWORD_FIELD = "password";
	private static final String OLD_PASSWORD_FIELD = "oldPassword";
	private static final String NEW_PASSWORD_FIELD = "newPassword";
	private static final String DATA_FIELD_NAME = "data";
	
	/**
	 * Answers 201 with the created user serialized, 403 when registration is disabled or the
	 * username is taken, and 400 when the username or password key is absent.
	 */
	@RequestMapping(value = REGISTER_USER_FORWARD_PATH, method = RequestMethod.POST)
	public void registerUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logDebug("================== Entering User Registration Controller ==================");
		Headers.newBuilder().accessControl(Method.POST).contentType(ContentType.JSON).apply(response);
		NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
		WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();
		TransactionSupport txSupport = new TransactionSupport(context);
		RTXManager rtx = getRTXManager();
		try {
			// Checked before the body is read or a transaction is begun, so a disabled endpoint
			// answers 403 without parsing anything.
			if (!WSService.get(rtx).getUserServicesModel().isRegistrationAllowed()) {
				throw new WebSecurityException("Invalid service endpoint").statusCode(HttpServletResponse.SC_FORBIDDEN);
			}
			checkJsonRequest(request);
			txSupport.beginTransaction();
			ObjectNode userData = parseJsonRequest(request);
			DomainModel dm = rtx.getModelService().getDomainModel();
			if (!userData.has(PASSWORD_FIELD) || !userData.has(USERNAME_FIELD)) {
				throw new WebException("The userName or the password have not been provided").badRequest();
			}
			ClassModel userClass = WSService.get(rtx).getUserServicesModel().getUserClass();
			ClassDataCreator creator = new ClassDataCreator(userClass, context, rtx);
			// The JSON "username" value is looked up against the domain attribute "userName"; any
			// existing match counts as taken.
			if (usernameAlreadyTaken(creator, userData.get(USERNAME_FIELD).asText(), dm)) {
				throw new WebException("A user with the requested userName already exists").statusCode(HttpServletResponse.SC_FORBIDDEN);
			}
			ClassKey createdKey = creator.createUser(userData);
			// retrieve created object
			Object newUser = creator.retrieveClassObjectByOid(createdKey.getStringValue());
			// Set before serializing so the 201 goes out with the body.
			response.setStatus(HttpServletResponse.SC_CREATED);
			serializeResponse(buildUserJsonData(userClass, newUser, userData, dm), request, response);
			// Commit comes after serialization, so a failure while writing the response also rolls
			// back the created user.
			txSupport.commitTransaction();
		} catch (WebException e) {
			txSupport.rollbackTransaction();
			handleDataException(e, request, response);
		} catch (Throwable e) {
			txSupport.rollbackTransaction();
			// indexOfThrowable searches the whole cause chain, so a ValidationException wrapped
			// inside another exception still gets the validation handler.
			if (ExceptionUtils.indexOfThrowable(e, ValidationException.class) > -1) {
				handleValidationException(e, request, response);
			} else {
				handleDataException(new RTXException("Unable to create data", e), request, response);
			}
		} finally {
			// Runs on success and on every failure path alike.
			invalidateSession(request, status);
		}
		logDebug("================== Leaving User Registration Controller ==================");
	}
	
	/**
	 * The user to update is taken from the second segment of the logic path and must exist (404
	 * otherwise). A new password needs the matching old one, and a new userName must not belong to
	 * another user. The response is written directly, so the return value is always null.
	 */
	@RequestMapping(value = UPDATE_USER_FORWARD_PATH, method = RequestMethod.PUT)
	public Object updateUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logDebug("================== Entering User Update Controller ==================");
		Headers.newBuilder().accessControl(Method.PUT).contentType(ContentType.JSON).allowAuthorization().apply(response);
		NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
		WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();
		TransactionSupport txSupport = new TransactionSupport(context);
		RTXManager rtx = getRTXManager();
		try {
			if (!WSService.get(rtx).getUserServicesModel().isUpdateAllowed()) {
				throw new WebSecurityException("Invalid service endpoint").statusCode(HttpServletResponse.SC_FORBIDDEN);
			}
			checkJsonRequest(request);
			txSupport.beginTransaction();
			ObjectNode userData = parseJsonRequest(request);
			DomainModel dm = rtx.getModelService().getDomainModel();
			ClassModel userClass = WSService.get(rtx).getUserServicesModel().getUserClass();
			ClassDataUpdater classDataUpdater = new ClassDataUpdater(userClass,context,rtx); 
			// The authorization token is checked before the user id is parsed or the user is
			// loaded.
			checkAuthorizationToken(classDataUpdater ,request,rtx);
			String userId = getUserId(status.getLogicPath());
			Object userBean = classDataUpdater.retrieveClassObjectByOid(userId);
			if (userBean == null) {
				throw new WebException("The user with the requested oid doesn't exist").notFound();
			}
			// Missing old or stored passwords become empty strings so the comparisons below never
			// see null.
			if (userData.has(NEW_PASSWORD_FIELD)) {
				AttributeModel passwordAttribute = dm.getAttributeModel(PASSWORD_FIELD);
				String storedPassword = (String) Beans.getProperty(userBean, passwordAttribute.getPropertyName());
				String oldPassword = (String) JsonDocumentUtils.getValue(userData, OLD_PASSWORD_FIELD,
						XsdBaseType.getByWebMlType(passwordAttribute.getType().typeName));
				if (oldPassword == null) {
					oldPassword = "";
				}
				if (storedPassword == null) {
					storedPassword = "";
				}
				CryptAlgorithm cryptAlgorithm = passwordAttribute.getCryptAlgorithm();
				boolean passwordMatch = false;
				// CryptAlgorithm2 verifies the old password against the stored value itself; a
				// plain CryptAlgorithm encrypts the old password and compares strings; with no
				// algorithm the plaintext values are compared.
				if (cryptAlgorithm instanceof CryptAlgorithm2) {
					passwordMatch	= ((CryptAlgorithm2)cryptAlgorithm).verify(oldPassword, storedPassword);
				} else if (cryptAlgorithm != null) {
					passwordMatch = cryptAlgorithm.encrypt(oldPassword).equals(storedPassword);
				} else {
					passwordMatch = oldPassword.equals(storedPassword);
				}
				if (!passwordMatch) {
					throw new WebException("Invalid password").statusCode(HttpServletResponse.SC_FORBIDDEN);
				}
			}
			
			// The new username is read from the "data" object under the property name of the
			// "userName" attribute; an explicit JSON null skips the uniqueness check.
			if (userData.has(DATA_FIELD_NAME)) {
				JsonNode usernameNode = userData.get(DATA_FIELD_NAME).get(dm.getAttributeModel("userName").getPropertyName());
				if (usernameNode != null) {
					if (!(usernameNode instanceof NullNode) && 
							usernameAlreadyTaken(classDataUpdater, usernameNode.asText(), userId, userClass, dm)) {
						throw new WebException("A user with the requested userName already exists").statusCode(HttpServletResponse.SC_FORBIDDEN);
					}
				}
			}
			classDataUpdater.updateUser(userBean, userData);
			// The response also carries the user's exported associations, fetched after the
			// update.
			serializeResponse(buildUserJsonData(userClass, userBean, userData, dm, getExportedAssociations(rtx, userId, classDataUpdater, userClass)),
					request, response);
			txSupport.commitTransaction();
		} catch (WebException e) {
			txSupport.rollbackTransaction();
			handleDataException(e, request, response);
		} catch (Throwable e) {
			txSupport.rollbackTransaction();
			if (ExceptionUtils.indexOfThrowable(e, ValidationException.class) > -1) {
				handleValidationException(e, request, response);
			} else {
				handleDataException(new RTXException("Unable to create data", e), request, response);
			}
		} finally {
			invalidateSession(request, status);
		}
		logDebug("================== Leaving User Update Controller ==================");
		return null;
	}
	
	/**
	 * Returns true when the fetcher finds any object whose userName attribute equals the given
	 * name.
	 */
	private boolean usernameAlreadyTaken(ClassDataFetcher dataFetcher, String userName, DomainModel dm) throws Exception {
		if (dataFetcher.retrieveClassObjectByAttribute(dm.getAttributeModel("userName"), userName) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike the overload above, this one ignores a match that is the user being updated. For
	 * example, if the path key is "42" and the user found by name also has key "42", the result is
	 * false; a match with key "17" gives true.
	 */
	private boolean usernameAlreadyTaken(ClassDataFetcher dataFetcher, String userName, String key, ClassModel userClass, DomainModel dm) throws Exception {
		ClassKey userToUpdateKey = ClassKey.of(userClass).set(key);
		Object userByUsername = dataFetcher.retrieveClassObjectByAttribute(dm.getAttributeModel("userName"), userName);
		if (userByUsername != null && !ClassKey.of(userClass).setFrom(userByUsername).getStringValue().equals(userToUpdateKey.getStringValue())) {
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the second "/"-separated token and ignores any further ones: "users/42" and
	 * "users/42/x" both give "42". A path with no separator, such as "users", throws
	 * IllegalArgumentException, which the handler's Throwable branch wraps in an RTXException.
	 */
	private String getUserId(String logicPath) {
		String [] tokens = logicPath.split("/");
		String key = null;
		if (tokens.length < 2) {
			throw new IllegalArgumentException("The id of the user to update was not specified");
		} else {
			key = tokens[1];
		}
		return key;
	}

	/**
	 * Registration preflights advertise POST without Authorization; every other path advertises
	 * PUT and allows the Authorization header.
	 */
	public static void handleOptionsRequest(HttpServletRequest request,
			HttpServletResponse response) {
		if (request.getServletPath().startsWith("/" + REGISTER_USER_PATH_PREFIX)) {
			Headers.newBuilder().options(Method.POST).accessControl().apply(response);
		} else {
			Headers.newBuilder().options(Method.PUT).accessControl().allowAuthorization().apply(response);
		}
	}
	
}
