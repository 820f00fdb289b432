/*
 * Serves generated service descriptions: a WSDL of the SOAP-enabled operations, a WADL of the
 * REST-enabled operations, individual XSD schemas, and a merged Swagger JSON document, plus the
 * page that displays that JSON. The WSDL and WADL handlers share one shape: collect operations
 * from every port of the web services model, generate the document, then replace placeholders such
 * as BASE_URI and XSD_CONTROLLER_PATH before writing. The XSD handler first looks for a
 * provider-backed or file-backed schema and otherwise builds one from a domain class model. In
 * both the XSD handler and the generated descriptions, schema references are rewritten to point
 * back at the XSD handler through its "?res=" parameter.
 */
package com.cyderex.web.mvc.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Sets;
import com.cyderex.data.model.ClassModel;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.ws.WADLGenerator;
import com.cyderex.rtx.ws.WSDLGenerator;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.DocumentBasedXsdProvider;
import com.cyderex.rtx.xsd.XsdDocumentFactory;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.BaseUri;
import com.cyderex.web.mvc.resource.Headers;
import com.cyderex.web.mvc.ws.DataServicesSwaggerGenerator;
import com.cyderex.web.mvc.ws.FileServicesSwaggerGenerator;
import com.cyderex.web.mvc.ws.UserServicesSwaggerGenerator;
import com.cyderex.web.mvc.ws.WebServicesSwaggerGenerator;
import com.cyderex.ws.wadl.WadlDocuments;
import com.cyderex.ws.wsdl.WsdlDocuments;
import com.cyderex.xsd.RandomValuesGenerator;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.Definition;
import javax.wsdl.xml.WSDLWriter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ResourcesController extends AbstractController {
	/**
	 * One instance is shared by every Swagger generator created in apiDocs, across all requests.
	 */
	private static final RandomValuesGenerator RND_VALUE_GENERATOR = new RandomValuesGenerator();

	/**
	 * The expected path for the WSDL resource.
	 */
	public static final String WSDL_PATH = "wsdl";

	/**
	 * The expected path for the WADL resource.
	 */
	public static final String WADL_PATH = "wadl";

	/**
	 * The expected path for the XSD resource.
	 */
	public static final String XSD_PATH = "xsd";

	/**
	 * The expected path for the REST Summary resource.
	 */
	public static final String REST_SUMMARY_PATH = "swagger";

	/**
	 * Every handler is mapped as "/" + path + this suffix, so the WSDL is served at "/wsdl.res.do"
	 * and the JSON at "/api-docs.res.do".
	 */
	public static final String FORWARD_SUFFIX = ".res.do";

	/**
	 * The path of the documentation JSON resource.
	 */
	public static final String API_DOCS_PATH = "api-docs";
	
	/**
	 * These markers are matched as substrings of the "res" parameter in xsd(); the first match in
	 * the order tested decides the user-service schema kind and is stripped from the end of the
	 * class name.
	 */
	private static final String USER_LOGIN_REQUEST = "LoginRequest";
	private static final String USER_LOGIN_RESPONSE = "LoginResponse";
	private static final String USER_REGISTRATION_REQUEST = "RegistrationRequest";
	private static final String USER_REGISTRATION_RESPONSE = "RegistrationResponse";
	private static final String USER_UPDATE_REQUEST = "UpdateRequest";
	private static final String USER_UPDATE_RESPONSE = "UpdateResponse";
	/**
	 * Matched by exact equality with "res", unlike the user markers.
	 */
	private static final String FILES_UPLOAD_REQUEST = "filesupload";
	
	/**
	 * Top-level keys that describe the document as a whole; when extra service documents are
	 * merged in apiDocs, these keys are skipped so the values from the base web services document
	 * stay.
	 */
	private static final Set<String> SWAGGER_FIELDS_TO_SKIP = Sets.newHashSet();
	
	
	static {
		SWAGGER_FIELDS_TO_SKIP.add("swagger");
		SWAGGER_FIELDS_TO_SKIP.add("host");
		SWAGGER_FIELDS_TO_SKIP.add("basePath");
		SWAGGER_FIELDS_TO_SKIP.add("info");
		SWAGGER_FIELDS_TO_SKIP.add("schemes");
	}

	/**
	 * Generate the WSDL resource for the operations and services defined in the
	 * current project.
	 * 
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @return the {@code null} view.
	 * @throws Exception
	 *             in case of generation errors.
	 */
	@RequestMapping(value = "/" + WSDL_PATH + FORWARD_SUFFIX, method = RequestMethod.GET)
	public Object wsdl(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		// The navigation status is read before the try block, so a failure here is not wrapped in
		// the "Unable to serve WSDL" exception.
		WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(
				request).getStatus();
		try {
			logDebug("================== Entering WSDL Controller ==================");
			
			RTXManager rtx = getRTXManager();
			WSService wsService = WSService.get(rtx);
			WebServicesModel webServicesModel = wsService
					.getWebServicesModel();
			Headers.setNoCache(response);
			
			List<String> elements = new ArrayList<String>();
			List<WebServicesModel.OperationModel> operations = new ArrayList<WebServicesModel.OperationModel>();
			for (Iterator<?> i = webServicesModel.getPorts().iterator(); i
					.hasNext();) {
				WebServicesModel.PortModel portModel = (WebServicesModel.PortModel) i
						.next();
				if (elements.isEmpty()
						|| (elements.contains(portModel.serviceViewId) && //
						(elements.contains(portModel.id)))) {
					for (WebServicesModel.OperationModel opModel : portModel
							.getOperations()) {
						// Only operations flagged for SOAP go into the WSDL; wadl() applies the
						// same loop with the REST flag.
						if (opModel.isSoapAware) {
							operations.add(opModel);
						}
					}
				}
			}
			WSDLGenerator wsdlGen = new WSDLGenerator(operations, rtx);
			wsdlGen.setTargetNamespace(webServicesModel
					.getTargetNamespaceURI());
			// The variable placeholders are resolved on the generated Definition afterwards, so
			// the generator itself needs no request data.
			Definition def = wsdlGen.generate();

			// resolve all variables

			String uriExt = rtx.getModelService()
					.getApplicationServerModel().getUrlExt();
			String actionPath = StringUtils.removeStart(
					status.getRequestPath(), "/");
			// Climbs back from the request path to the servlet root, one "../" for each slash left
			// after removing the leading one: "services/api/op" has two, giving "../../xsd" +
			// uriExt + "?res=".
			String xsdResourcePath = StringUtils.repeat("../",
					StringUtils.countMatches(actionPath, "/"))
					+ XSD_PATH + uriExt + "?res=";

			// BASE_URI and SECURE_BASE_URI are the plain and secure forms of the application base
			// URI, so the document can reference either.
			Map<String, String> variables = new HashMap<String, String>();
			variables.put("BASE_URI", BaseUri.get(false, request,
					servletContext));
			variables.put("SECURE_BASE_URI", BaseUri.get(true, request,
					servletContext));
			variables.put("URI_EXT", uriExt);
			variables.put("XSD_CONTROLLER_PATH", xsdResourcePath);
			WsdlDocuments.resolveVariables(def, variables);

			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/xml");
			// The writer comes from the same generator that built the Definition, and it writes
			// straight to the response stream after the content type is set.
			WSDLWriter wsdlWriter = wsdlGen.newWSDLWriter();
			wsdlWriter.writeWSDL(def, response.getOutputStream());

			logDebug("================== Leaving WSDL Controller ==================");
			return null;
		} catch (Exception e) {
			throw new WebException("Unable to serve WSDL", e);
		}
	}

	/**
	 * Generate the WADL resource for the operations and services defined in the
	 * current project.
	 * 
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @return the {@code null} view.
	 * @throws Exception
	 *             in case of generation errors.
	 */
	@RequestMapping(value = "/" + WADL_PATH + FORWARD_SUFFIX, method = RequestMethod.GET)
	public Object wadl(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(
				request).getStatus();
		try {
			logDebug("================== Entering WADL Controller ==================");
			
			RTXManager rtx = getRTXManager();
			WSService wsService = WSService.get(rtx);
			WebServicesModel webServicesModel = wsService
					.getWebServicesModel();
			Headers.setNoCache(response);
			
			List<String> elements = new ArrayList<String>();
			List<WebServicesModel.OperationModel> operations = new ArrayList<WebServicesModel.OperationModel>();
			for (Iterator<?> i = webServicesModel.getPorts().iterator(); i
					.hasNext();) {
				WebServicesModel.PortModel portModel = (WebServicesModel.PortModel) i
						.next();
				if (elements.isEmpty()
						|| (elements.contains(portModel.serviceViewId) && //
						(elements.contains(portModel.id)))) {
					for (WebServicesModel.OperationModel opModel : portModel
							.getOperations()) {
						// Same port walk as in wsdl(), but keeping operations flagged for REST.
						if (opModel.isRestAware) {
							operations.add(opModel);
						}
					}
				}
			}
			WADLGenerator wadlGen = new WADLGenerator(operations, rtx);
			Document wadl = wadlGen.generate();

			// resolve all variables
			String uriExt = rtx.getModelService()
					.getApplicationServerModel().getUrlExt();
			String actionPath = StringUtils.removeStart(
					status.getRequestPath(), "/");
			// Same relative climb to the XSD handler as in wsdl(), so both descriptions point at
			// schemas the same way.
			String xsdResourcePath = StringUtils.repeat("../",
					StringUtils.countMatches(actionPath, "/"))
					+ XSD_PATH + uriExt + "?res=";

			Map<String, String> variables = new HashMap<String, String>();
			variables.put("BASE_URI", BaseUri.get(false, request,
					servletContext));
			variables.put("SECURE_BASE_URI", BaseUri.get(true, request,
					servletContext));
			variables.put("URI_EXT", uriExt);
			variables.put("XSD_CONTROLLER_PATH", xsdResourcePath);
			WadlDocuments.resolveVariables(wadl, variables);

			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/xml");
			// Unlike wsdl(), the WADL is a dom4j Document and is written through the response
			// writer.
			XMLUtils.serialize(wadl, response.getWriter(), "UTF-8");
			
			logDebug("================== Leaving WADL Controller ==================");
			
			return null;
		} catch (Exception e) {
			throw new WebException("Unable to serve WADL", e);
		}
	}

	/**
	 * Generate the XSD resource for the schemas in the current project.
	 * 
	 * The resource is obtained by checking the <code>res</code> parameter in
	 * the request.
	 * 
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @return the {@code null} view.
	 * @throws Exception
	 *             in case of generation errors.
	 */
	@RequestMapping(value = "/" + XSD_PATH + FORWARD_SUFFIX, method = RequestMethod.GET)
	public Object xsd(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(
				request).getStatus();
		try {
			logDebug("================== Entering XSD Controller ==================");
			
			Document doc = null;
			RTXManager rtx = getRTXManager();
			Headers.setNoCache(response);
			// A blank or missing "res" is answered with a bad-request error rather than a server
			// error.
			String resource = request.getParameter("res");
			if (StringUtils.isBlank(resource)) {
				throw new WebException("Missing 'res' parameter").badRequest();
			}
			int wsdlPos = -1;
			// The "pos" value is used only when type is "wsdl"; a missing or non-numeric pos
			// becomes -1, which makes getXsdDocument return the whole file rather than one
			// embedded schema.
			if ("wsdl".equals(request.getParameter("type"))) {
				wsdlPos = NumberUtils.toInt(request.getParameter("pos"), -1);
			}
			// A non-null result here means the schema came from a registered provider or a file
			// under WEB-INF/schemas; the branch below builds a schema only when neither had it.
			doc = getXsdDocument(resource, wsdlPos, rtx);
			// Get the xsd for entity,or crud or user
			
			if (doc == null) {// if it is not file based
				// For example "CustomerLoginResponse" sets the user flag, keeps "LoginResponse" as
				// the result type and reduces the resource to "Customer", which must then name a
				// class model.
				String resultType = "";
				boolean userRequest = false;
				boolean fileRequest = false;
				// Check the conditions for user
				if (StringUtils.contains(resource, USER_LOGIN_REQUEST)) {
					userRequest = true;
					resultType = USER_LOGIN_REQUEST;
					resource = StringUtils.removeEnd(resource,USER_LOGIN_REQUEST);
				} else if (StringUtils.contains(resource, USER_LOGIN_RESPONSE)) {
					userRequest = true;
					resultType = USER_LOGIN_RESPONSE;
					resource = StringUtils.removeEnd(resource,USER_LOGIN_RESPONSE);
				} else if (StringUtils.contains(resource, USER_REGISTRATION_REQUEST)) {
					userRequest = true;
					resultType = USER_REGISTRATION_REQUEST;
					resource = StringUtils.removeEnd(resource,USER_REGISTRATION_REQUEST);
				} else if (StringUtils.contains(resource, USER_REGISTRATION_RESPONSE)) {
					userRequest = true;
					resultType = USER_REGISTRATION_RESPONSE;
					resource = StringUtils.removeEnd(resource,USER_REGISTRATION_RESPONSE);
				} else if (StringUtils.contains(resource, USER_UPDATE_REQUEST)) {
					userRequest = true;
					resultType = USER_UPDATE_REQUEST;
					resource = StringUtils.removeEnd(resource,USER_UPDATE_REQUEST);
				} else if (StringUtils.contains(resource, USER_UPDATE_RESPONSE)) {
					userRequest = true;
					resultType = USER_UPDATE_RESPONSE;
					resource = StringUtils.removeEnd(resource,USER_UPDATE_RESPONSE);
				} else if (FILES_UPLOAD_REQUEST.equals(resource)) {
					// The upload schema does not depend on any class model, so the class lookup
					// below is skipped for it.
					fileRequest = true;
				}
				XsdDocumentFactory docFactory = new XsdDocumentFactory(
						XsdService.get(rtx));
				if (!fileRequest) {
					ClassModel classModel = rtx.getModelService().getDomainModel().getClassModel(resource);
					// An unknown class name is reported as a bad request, and the outer catch
					// rethrows this WebException unchanged.
					if (classModel == null) {
						throw new WebException("Invalid schema resource path '" + resource + "'").badRequest();
					}
					if (userRequest) {
						// The user-service variant also receives the stripped marker, so one class
						// can yield login, registration and update request or response schemas.
						doc = docFactory.createUserServicesXsdDocument(classModel.getId(), classModel, resultType, rtx);
					} else {
						doc = docFactory.createXsdDocument(classModel.getId(), classModel, rtx);
					}
				} else {
					doc = docFactory.createFileServiceXsdDocument(FILES_UPLOAD_REQUEST, rtx);
				}
			}
			
			// Each top-level import or include, matched by local name whatever its namespace
			// prefix, is checked so that relative references resolve through this handler as well.
			Iterator<?> i = doc
					.getRootElement()
					.selectNodes(
							"*[local-name()='import' or local-name()='include']")
					.iterator();
			while (i.hasNext()) {
				Element refDef = (Element) i.next();
				String schemaLocation = refDef.valueOf("@schemaLocation");
				if (schemaLocation.indexOf("://") == -1) {
					// A relative reference is resolved against the folder of the requested
					// resource: for "common/types.xsd" with location "base.xsd" it becomes
					// "common/base.xsd"; a resource without a slash, or whose only slash is its
					// first character, keeps the location as is.
					if (resource.indexOf("/") > 0) {
						schemaLocation = StringUtils.substringBeforeLast(
								resource, "/")
								+ "/" + schemaLocation;
					}

					schemaLocation = StringUtils.removeStart(schemaLocation,
							"/");
					String urlExt = rtx
							.getModelService().getApplicationServerModel()
							.getUrlExt();
					// The rewritten location is the current logic path plus the URL extension and
					// "?res=", so a client fetching it comes back to this handler with the
					// resolved path, e.g. "...?res=common/base.xsd".
					refDef.addAttribute("schemaLocation", status.getLogicPath()
							+ urlExt + "?res=" + schemaLocation);
				}
			}

			response.setContentType("text/xml;charset=UTF-8");
			response.setCharacterEncoding("UTF-8");
			OutputFormat outFormat = new OutputFormat();
			outFormat.setIndent(true);
			outFormat.setNewlines(true);
			outFormat.setTrimText(true);
			outFormat.setEncoding("UTF-8");
			outFormat.setNewLineAfterDeclaration(false);
			XMLWriter xmlWriter = new XMLWriter(response.getWriter(), outFormat);
			// Characters above 127 are escaped as character references, so the output stays plain
			// ASCII.
			xmlWriter.setMaximumAllowedCharacter(127);
			xmlWriter.write(doc);
			xmlWriter.flush();
			xmlWriter.close();
			
			logDebug("================== Leaving XSD Controller ==================");
			
			return null;
		} catch (Exception e) {
			// Errors that are already WebExceptions, such as the bad requests above, keep their
			// status; anything else is wrapped.
			throw e instanceof WebException ? (WebException) e : new WebException("Unable to serve XSD", e);
		}
	}

	/**
	 * Generate the Swagger JSON resource for the operations and services
	 * defined in the current project. Also, include User, CRUD and File Service.
	 * 
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @throws Exception
	 *             in case of generation errors.
	 */
	@RequestMapping(value = "/" + API_DOCS_PATH + FORWARD_SUFFIX, method = RequestMethod.GET)	
	public void apiDocs(HttpServletRequest request, HttpServletResponse response)
			throws Exception {		
		try {
			logDebug("================== Entering Swagger Controller ==================");
			
			Headers.setNoCache(response);

			// Generate Swagger
			WebServicesSwaggerGenerator swagger = new WebServicesSwaggerGenerator(
					RND_VALUE_GENERATOR, request, getRTXManager());

			// Page Title
			request.setAttribute("summaryTitle", "REST Web Services");
			response.addHeader("Access-Control-Allow-Origin", "*");
			
			// This document is the base of the merge; the data, file and user service documents
			// are folded into it in that order.
			ObjectNode data = swagger.computeData();
			
			ObjectNode serviceNode;
			Iterator<Map.Entry<String, JsonNode>> fieldsIterator;
			Map.Entry<String, JsonNode> currentField;
			JsonNode fieldToResolve;
			
			RTXManager rtx = getRTXManager();
			
			//Adding CRUD 
			DataServicesSwaggerGenerator dataServicesSwaggerGenerator;
			// CRUD paths are merged only when a data services model exists; the file service
			// section below is merged on every request.
			if(WSService.get(rtx).getDataServicesModel()!= null ){
				
				dataServicesSwaggerGenerator = new DataServicesSwaggerGenerator(
						RND_VALUE_GENERATOR, request, rtx);
				serviceNode = (ObjectNode) dataServicesSwaggerGenerator.computeData();
				fieldsIterator = serviceNode.fields();
				while (fieldsIterator.hasNext()) {
					currentField = fieldsIterator.next();
					// Header-level fields from the secondary document are ignored so the base
					// document's values stay.
					if (SWAGGER_FIELDS_TO_SKIP.contains(currentField.getKey())) {
						continue;
					}
					fieldToResolve = data.get(currentField.getKey());
					// Object fields are merged key by key, and a key already present in the base
					// is replaced by the secondary value; for example both documents' "paths" maps
					// end up in one map.
					if ((fieldToResolve instanceof ObjectNode)) {
						// merge the children into the existing object
						Iterator<Map.Entry<String, JsonNode>> childrenIterator = currentField.getValue().fields();
						while (childrenIterator.hasNext()) {
							Map.Entry<String, JsonNode> child = childrenIterator.next();
							((ObjectNode) fieldToResolve).set(child.getKey(), child.getValue());
						}
					} else if ((fieldToResolve instanceof ArrayNode)) {
						// append the items to the existing array
						ArrayNode children = (ArrayNode) currentField.getValue();
						// Array fields are appended in order, so entries from both documents are
						// kept, duplicates included.
						for (int j = 0; j < children.size(); j++) {
							((ArrayNode) fieldToResolve).add(children.get(j));
						}
					} else {
						// A field that exists in the base but is neither an object nor an array
						// keeps the base value; a field missing from the base is copied in.
						if (!data.has(currentField.getKey())) {
							data.set(currentField.getKey(), currentField.getValue());
						}
					}
				}
			}
			
			//Adding FileService
			FileServicesSwaggerGenerator fileServicesSwaggerGenerator = new FileServicesSwaggerGenerator(
					RND_VALUE_GENERATOR, request, rtx);
			// Same merge rules as for the data services document above.
			serviceNode = (ObjectNode) fileServicesSwaggerGenerator.computeData();
			fieldsIterator = serviceNode.fields();
			while (fieldsIterator.hasNext()) {
				currentField = fieldsIterator.next();
				if (SWAGGER_FIELDS_TO_SKIP.contains(currentField.getKey())) {
					continue;
				}
				fieldToResolve = data.get(currentField.getKey());
				if ((fieldToResolve instanceof ObjectNode)) {
					Iterator<Map.Entry<String, JsonNode>> childrenIterator = currentField.getValue().fields();
					while (childrenIterator.hasNext()) {
						Map.Entry<String, JsonNode> child = childrenIterator.next();
						((ObjectNode) fieldToResolve).set(child.getKey(), child.getValue());
					}
				} else if ((fieldToResolve instanceof ArrayNode)) {
					ArrayNode children = (ArrayNode) currentField.getValue();
					for (int j = 0; j < children.size(); j++) {
						((ArrayNode) fieldToResolve).add(children.get(j));
					}
				} else {
					if (!data.has(currentField.getKey())) {
						data.set(currentField.getKey(), currentField.getValue());
					}
				}

			}
			
			//Adding UserService if needed
			if (WSService.get(rtx).getUserServicesModel() != null) {

				// User service paths are merged last, so on a key clash inside an object field
				// their entries replace the earlier ones.
				UserServicesSwaggerGenerator userServicesSwaggerGenerator = new UserServicesSwaggerGenerator(
						RND_VALUE_GENERATOR, request, rtx);
				serviceNode = (ObjectNode) userServicesSwaggerGenerator
						.computeData();
				fieldsIterator = serviceNode.fields();
				while (fieldsIterator.hasNext()) {
					currentField = fieldsIterator.next();
					if (SWAGGER_FIELDS_TO_SKIP
							.contains(currentField.getKey())) {
						continue;
					}
					fieldToResolve = data.get(currentField.getKey());
					if ((fieldToResolve instanceof ObjectNode)) {
						Iterator<Map.Entry<String, JsonNode>> childrenIterator = currentField
								.getValue().fields();
						while (childrenIterator.hasNext()) {
							Map.Entry<String, JsonNode> child = childrenIterator.next();
							((ObjectNode) fieldToResolve).set(child.getKey(), child.getValue());
						}
					} else if ((fieldToResolve instanceof ArrayNode)) {
						ArrayNode children = (ArrayNode) currentField.getValue();
						for (int j = 0; j < children.size(); j++) {
							((ArrayNode) fieldToResolve).add(children.get(j));
						}
					} else {
						if (!data.has(currentField.getKey())) {
							data.set(currentField.getKey(),
									currentField.getValue());
						}
					}
				}
			}
			
			
			
			// The merged JSON is written only after all merges finish, through the response
			// writer.
			JsonDocumentUtils.serialize(data, response.getWriter());
			
			logDebug("================== Leaving Swagger Controller ==================");
		} catch (Exception e) {
			throw new WebException("Unable to serve REST Summary Page", e);
		}
	}

	/**
	 * Generate the REST Summary Page. It shows the Swagger JSON resource.
	 * 
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @return the view of the summary page.
	 * @throws Exception
	 *             in case of generation errors.
	 */

	@RequestMapping(value = "/" + REST_SUMMARY_PATH + FORWARD_SUFFIX, method = RequestMethod.GET)
	public Object rest(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// These request attributes feed the summary JSP, which shows the JSON produced by apiDocs.
		request.setAttribute("wrProjectName", getRTXManager().getModelService().getCydeRexProjectName());
		request.setAttribute("wrBaseURI", BaseUri.get(request,servletContext));
		// The view path already ends with ".jsp", so Route only adds the leading slash.
		return Route.toView("WRResources/swagger/index.jsp").build();
	}

	/**
	 * Gets the XSD resource indicated by the specified path.
	 * 
	 * @param schemaPath
	 *            the resource path.
	 * @param wsdlPos
	 *            the position of the schema in the schemas of a WSDL (-1 if the
	 *            resource is not a WSDL).
	 * @param rtx
	 *            the RTX.
	 * @return the resource if available, {@code null} otherwise.
	 * @throws Exception
	 *             in case of errors while reading the resource.
	 */
	private static Document getXsdDocument(String schemaPath, int wsdlPos,
			RTXManager rtx) throws Exception {
		XsdService xsdServices = XsdService.get(rtx);
		XsdProvider xsdProvider = xsdServices.getXsdProviderById(schemaPath);
		// A provider that holds an in-memory document is returned as a clone, because xsd()
		// rewrites schemaLocation attributes on what it receives and would otherwise change the
		// provider's document.
		if (xsdProvider instanceof DocumentBasedXsdProvider) {
			return (Document) ((DocumentBasedXsdProvider) xsdProvider).getXsdDocument().clone();
		}
		// Normalization returns null for a path that climbs above its start, such as "../a.xsd",
		// and a non-zero prefix length means an absolute path such as "/a.xsd"; both give null
		// here, so lookups stay relative to WEB-INF/schemas.
		String relativePath = FilenameUtils.normalize(schemaPath, true);
		if (relativePath == null || FilenameUtils.getPrefixLength(relativePath) != 0) {
			return null;
		}
		InputStream input = null;
		try {
			input = rtx.getAppResource(
					"WEB-INF/schemas", relativePath);
			if (input == null) {
				return null;
			}
			Document doc = new SAXReader().read(input);
			// With no WSDL position the whole file is the schema.
			if (wsdlPos <= -1) {
				return doc;
			}
			Element types = (Element) doc.getRootElement().selectSingleNode(
					"*[local-name()='types']");
			// XPath positions start at 1, so pos 0 selects the first schema inside the WSDL types
			// element; a missing types element or a position past the last schema yields null.
			Element schema = types == null ? null : (Element) types.selectSingleNode("*[local-name()='schema']["
					+ (wsdlPos + 1) + "]");
			if (schema != null) {
				String tns = schema.valueOf("@targetNamespace");
				// The root declares the prefix for the schema's target namespace; it is looked up
				// before detaching so it can be redeclared on the new root and prefixed references
				// keep resolving.
				Namespace ns = doc.getRootElement().getNamespaceForURI(tns);
				// The selected schema is detached from the WSDL and becomes the root of a new
				// document.
				doc = DocumentFactory.getInstance().createDocument();
				doc.add((Element) schema.detach());
				if (ns != null && !StringUtils.isEmpty(ns.getURI())) {
					doc.getRootElement().addNamespace(ns.getPrefix(), ns.getURI());
				}
				return doc;
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
		// Reached when a WSDL position was given but no matching schema was found.
		return null;
	}
}
