/*
 * Serves REST calls for a port service. parseRequest takes the operation id from the logic path,
 * checks the Authorization header and access rights when the operation is protected, and copies
 * declared query-string parameters into request scope. It then picks the response content type
 * from the Accept header or the request body, and parses POST and PUT bodies into
 * inputRestDocument or form-data parts. The content type chosen there is read later by reply,
 * which serializes the response document, and by handleException, which writes an error document
 * in JSON or XML; both add CORS headers.
 */
package com.cyderex.web.mvc.ws;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.actions.ActionResultBean;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.security.AuthorizationTokens;
import com.cyderex.rtx.security.PermissionException;
import com.cyderex.rtx.ws.PortService;
import com.cyderex.rtx.ws.QueryStringParameter;
import com.cyderex.rtx.ws.WebServiceParameterProvider;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.web.mvc.resource.FormDataMultipartHandler;
import com.cyderex.web.mvc.resource.HttpRequestMultipartHandler;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.RestDocumentBuilder;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

@SuppressWarnings("rawtypes")
public class RestPortServiceExecutor extends PortServiceExecutor {
	/**
	 * Holds the parsed body: the result of JsonDocumentUtils.parse for JSON, a dom4j Document for
	 * XML. It stays null for methods other than POST and PUT, for form-data bodies, and for
	 * multipart text that parses as neither.
	 */
	private Object inputRestDocument;
	 /**
	  * Filled only by the multipart/form-data branch of parseRequest; null otherwise, as is
	  * stringParts.
	  */
	 private Map<String, Blob> fileParts;
	 private Map<String, String> stringParts;
	
	public RestPortServiceExecutor(NavigationContext context,
			RTXManager rtx) {
		super(context, rtx);
	}
	
	public Object getInputRestDocument() {
		return inputRestDocument;
	}
	
	@Override
	protected WebServicesModel.OperationModel parseRequest(PortService portService, final HttpServletRequest req)
	throws Exception {
		WebServicesModel.PortModel portModel = portService.getModel();
		WebServicesModel.OperationModel operationModel = null;
		
		// The key is the text after the first dot of the logic path: "orders.create" gives
		// "create" and "a.b.c" gives "b.c"; a path with no dot gives "", since substringAfter
		// returns an empty string when the separator is missing.
		String logicPath = context.getStatus().getLogicPath();		
		operationModel = portModel.getOperationByKey(StringUtils.substringAfter(logicPath, "."));
		
		// A model whose id equals that key replaces the result of the key lookup; the first match
		// in port order wins.
		for(WebServicesModel.OperationModel opModel : portModel.getOperations()) {
			if (opModel.id.equals(StringUtils.substringAfter(logicPath, "."))) {
				operationModel =  opModel;
				break;
			}
		}


		if (operationModel == null) {
		  throw new WebException("Unrecognized REST operation "+logicPath)
		    .badRequest();
		}
		OperationDecoratorService opDecorationService = rtx.getService(operationModel.id).getAdapter(OperationDecoratorService.class);
		if (opDecorationService.isProtected()) {	
			String token = req.getHeader("Authorization");
			if (StringUtils.isEmpty(token)) {
				throw new WebSecurityException("Invalid authorization token").statusCode(HttpServletResponse.SC_FORBIDDEN);
			}
			// Sets the inherited userIdentity from the token; the token check comes before the
			// access-rights check, which reads the context.
			this.userIdentity = AuthorizationTokens.checkAuthorization(token, context, rtx);
			// Access rights are checked unless the configuration sets this property to false.
			if (rtx.getConfiguration().getBooleanProperty("checkWebServicesAccessRights",true)) {
				try {
					opDecorationService.checkAccessRights(this.context);
				} catch (PermissionException  e) {
					// A PermissionException becomes a 403 response.
					throw new WebSecurityException("User not authorized").statusCode(HttpServletResponse.SC_FORBIDDEN);
				}
			}
		}
		
			ScopedContext requestContext = context.getScopedContext(Scope.REQUEST);
			Service service = rtx.getService(operationModel.id);
			
			// Each declared parameter is looked up first by name and then by id, and is always
			// stored under its id, even when both lookups return null.
			if (service instanceof WebServiceParameterProvider) {
				for(QueryStringParameter param : ((WebServiceParameterProvider)service).getQueryStringParameter()) {
					Object value = Requests.getRequestAttributeOrParameter(req, param.getName());
					if(value==null) {
						value = Requests.getRequestAttributeOrParameter(req, param.getId());
					}
					requestContext.set(param.getId(), value);
				}	
			}
			
			// Manage content-type from the accept header parameter
			
			boolean acceptedContentTypeFound = false;
			String acceptedContentType = req.getHeader("Accept");
			if(!StringUtils.isBlank(acceptedContentType)) {
				// "json" is tested before "xml", so an Accept of "application/xml,
				// application/json" selects JSON.
				if(acceptedContentType.contains("json")) {
					acceptedContentTypeFound = true;
					setResponseContentType(ContentType.JSON);
				} else if(acceptedContentType.contains("xml")) {
					acceptedContentTypeFound = true;
					setResponseContentType(ContentType.XML);
				}
			}
			
			// Only POST and PUT bodies are read; any other method leaves inputRestDocument null
			// and keeps only the Accept-based content type.
			if(req.getMethod().equalsIgnoreCase("POST") || req.getMethod().equalsIgnoreCase("PUT")) {
				ContentType reqContentType = ContentType.of(req.getContentType());
				if (reqContentType.isJson()) {
					// The body type sets the response type only when the Accept header named
					// neither json nor xml.
					if (!acceptedContentTypeFound) {
						acceptedContentTypeFound = true;
						setResponseContentType(ContentType.JSON);
					}
					// The body is unwrapped from gzip when Requests.isGZip reports a compressed
					// request.
					InputStream in = Requests.isGZip(req)? new GZIPInputStream(req.getInputStream()): req.getInputStream();
					inputRestDocument = JsonDocumentUtils.parse(in);
				} else if (reqContentType.isXml()) {

					if (!acceptedContentTypeFound) {
						acceptedContentTypeFound = true;
						setResponseContentType(ContentType.XML);
					}
					InputStream in = Requests.isGZip(req)? new GZIPInputStream(req.getInputStream()): req.getInputStream();
					inputRestDocument = XMLUtils.parse(in);
				} else if(StringUtils.contains(req.getContentType(), "multipart/form-data") && ContentType.MULTIPART_FORM_DATA == operationModel.requestContentType) {
					FormDataMultipartHandler multipartHandler = new FormDataMultipartHandler(rtx);
					multipartHandler.parse(req, Requests.isGZip(req));	
					fileParts = multipartHandler.getBlobParts();
					stringParts = multipartHandler.getStringParts();						
				} else if (reqContentType.isMultipart()) {
					
					HttpRequestMultipartHandler multipartHandler = new HttpRequestMultipartHandler(rtx);
					multipartHandler.parse(req, Requests.isGZip(req));
					// Attachments are added to the list inherited from the base executor.
					requestAttachments.addAll(multipartHandler.getAttachmentBlobs());
					// try to parse the text from the message
					String txt = multipartHandler.getTextContent();
					// The declared type of the text part chooses the parser. Any other declared
					// type tries JSON, then XML, and leaves the response type unset.
					if(multipartHandler.getContentType() != null) {
						if (multipartHandler.getContentType().contains("application/json") || multipartHandler.getContentType().contains("text/json")) {
							if(!acceptedContentTypeFound) {
								acceptedContentTypeFound = true;
								setResponseContentType(ContentType.JSON);
							}
							inputRestDocument = JsonDocumentUtils.parse(txt);
						} else if(multipartHandler.getContentType().contains("application/xml") || multipartHandler.getContentType().contains("text/xml")) {
							if(!acceptedContentTypeFound) {
								acceptedContentTypeFound = true;
								setResponseContentType(ContentType.XML);
							}
							inputRestDocument = createSAXReader().read(new StringReader(txt));
						} else {
							// If both parses fail, the error is dropped and inputRestDocument
							// stays null.
							try {
								inputRestDocument = JsonDocumentUtils.parse(txt);
							} catch (Exception e) {
								try {
									inputRestDocument = createSAXReader().read(new StringReader(txt));
								} catch (Exception e2) {
									// not xml
								}																	
							}							
						}
					} else {
						// With no declared type, the response type follows whichever parser
						// succeeds; it is set only after a successful parse.
						try {
							// check if it is JSON
							inputRestDocument = JsonDocumentUtils.parse(txt);
							if(!acceptedContentTypeFound) {
								acceptedContentTypeFound = true;
								setResponseContentType(ContentType.JSON);
							}							
						} catch (Exception e) {
							try {
								// check if it is XML
								inputRestDocument = createSAXReader().read(new StringReader(txt));
								if(!acceptedContentTypeFound) {
									acceptedContentTypeFound = true;
									setResponseContentType(ContentType.XML);
								}
							} catch (Exception e2) {
								// not xml
							}							
						}
						
					}
				} 
			} 
		return operationModel;		
	}
	
	/**
	 * Creates a new SAXReader instance with external entities disabled.
	 * 
	 * @return a new {@link SAXReader}
	 */
	private static SAXReader createSAXReader() {
		SAXReader saxReader = new SAXReader();
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// A parser that rejects these features makes every caller fail with an unchecked
			// exception.
			throw new RuntimeException(e);
		}
		return saxReader;
	}
	
	@Override
	protected void reply(ActionResultBean resultBean) throws WebException {
		
		try {
			// The servlet response is taken from request scope under the "HTTP_SERVLET_RESPONSE"
			// key.
			HttpServletResponse resp = (HttpServletResponse) context.get("HTTP_SERVLET_RESPONSE", Scope.REQUEST);
			resp.addHeader("Access-Control-Allow-Origin", "*");
			resp.addHeader("Access-Control-Allow-Headers","accept,content-type");
			Object restDoc = getResponseDocument();
			ContentType contentType = getResponseContentType();
			// A missing document becomes a ServletException, which the catch below wraps in a
			// WebException.
			if (restDoc == null)
				throw new ServletException("Missing "+contentType.mediaType+" response document");
			// Null is passed where the SOAP executor passes its SOAP version.
			serializeResponse(restDoc, getResponseContentType(), getResponseAttachments(), isGzipResponse(), null, resp);
		
		} catch (Exception e) {
			throw new WebException("Unable to send REST response", e);
		}		
	}

	@Override
	public void handleException(Throwable t) throws WebException {
		try {
			HttpServletRequest req = (HttpServletRequest) context.get("HTTP_SERVLET_REQUEST", Scope.REQUEST);
			HttpServletResponse resp = (HttpServletResponse) context.get("HTTP_SERVLET_RESPONSE", Scope.REQUEST);
			// The status comes from the WebException's own code, else 400 if a JsonParseException
			// appears anywhere in the cause chain, else the preset response status when positive,
			// else 500.
			if (t instanceof WebException)
				resp.setStatus(((WebException)t).getStatusCode());
			else if (ExceptionUtils.indexOfThrowable(t, JsonParseException.class) != -1)
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			else
				resp.setStatus(getResponseStatusCode() > 0 ? getResponseStatusCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.addHeader("Access-Control-Allow-Origin", "*");
			resp.addHeader("Access-Control-Allow-Headers","accept,content-type");
			ContentType contentType = getResponseContentType();
			// If parseRequest never set a type, for example because the operation was not found,
			// the Accept header decides, and a blank header gives XML.
			if (contentType == null) {
				String acceptHeader = req.getHeader("Accept");
				contentType = !StringUtils.isBlank(acceptHeader) ? ContentType.of(acceptHeader) : ContentType.XML;
			}
			resp.setContentType(contentType.value);
			// A content type that is neither XML nor JSON gets a status and headers but no body.
			if (contentType.isXml()) {
				Document doc = (Document) getResponseDocument();
				if (doc == null) {
					doc = DocumentFactory.getInstance().createDocument();
					Element errorElement = RestDocumentBuilder.addError(doc);
					RestDocumentBuilder.addErrorCause(errorElement, "Unable to execute the operation", t);
				} else {
					Element errorRoot = doc.getRootElement();
					// A response document whose root is already an "Error" element is sent
					// unchanged; any other root is placed as detail inside a new Error document.
					if (errorRoot == null || !errorRoot.getName().equals("Error")) {
						doc = DocumentFactory.getInstance().createDocument();
						Element errorElement = RestDocumentBuilder.addError(doc);
						RestDocumentBuilder.addErrorCause(errorElement, "Unable to execute the operation", t);
						RestDocumentBuilder.addErrorDetail(errorElement, errorRoot);
					}
				}
				XMLUtils.serialize(doc, resp.getWriter());			
			} else if (contentType.isJson()) {
				ObjectNode doc = (ObjectNode) getResponseDocument();
				if (doc == null) {
					doc = JsonNodeFactory.instance.objectNode();
					RestDocumentBuilder.addErrorCause(doc, "Unable to execute the operation", t);
					// When no JSON document exists, a WebException contributes only its message as
					// detail; other throwables are passed whole.
					if (t instanceof WebException)
						RestDocumentBuilder.addErrorDetail(doc, t.getMessage());
					else
						RestDocumentBuilder.addErrorDetail(doc, t);				
					
				}
				JsonDocumentUtils.serialize(doc, resp.getWriter());
			}
		} catch (java.lang.Exception ex) {
			throw new WebException("Unable to compute REST fault response", ex);
		}
	}
	
	/**
	 * Null unless the request was parsed by the form-data branch; the same holds for
	 * getFormDataStringParts.
	 */
	public Map<String, Blob> getFormDataFileParts() {
		  return this.fileParts;
	 }

	 public Map<String, String> getFormDataStringParts() {
		  return this.stringParts;
	 }

}
