/*
 * Serves SOAP calls for a port service. parseRequest reads the envelope from the plain, gzipped or
 * multipart/related body and checks its SOAP version against the port. It then resolves the
 * operation from the Body children, and for protected operations checks a token taken from the
 * SOAP Header or the HTTP header. The soapVersion it stores is read by reply, which rewraps the
 * response document in a matching envelope. handleException always writes a SOAP Fault, falling
 * back to SoapVersion.DEFAULT when parsing never got as far as setting a version.
 */
package com.cyderex.web.mvc.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.actions.ActionResultBean;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.security.AuthorizationTokens;
import com.cyderex.rtx.ws.PortService;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.web.mvc.resource.HttpRequestMultipartHandler;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.cyderex.ws.soap.SoapDocumentReader;
import com.cyderex.ws.soap.SoapVersion;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SoapPortServiceExecutor extends PortServiceExecutor {
	
	private SoapVersion soapVersion;	
	private Document soapEnvelope;
	
	public SoapPortServiceExecutor(NavigationContext context,
			RTXManager rtx) {
		super(context, rtx);
	}

	public SoapVersion getSoapVersion() {
		return soapVersion;
	}

	public Document getSoapEnvelope() {
		return soapEnvelope;
	}

	@Override
	protected WebServicesModel.OperationModel parseRequest(PortService portService,
			HttpServletRequest req) throws Exception {
		WebServicesModel.PortModel portModel = portService.getModel();
		
		WebServicesModel.OperationModel operationModel = null;
		Document doc;
		Element body, header, call, soapEnvelope;

		String uri, localName, operationKey;


		WSService wsService = WSService.get(rtx);
		String targetNamespaceUri = wsService.getWebServicesModel().getTargetNamespaceURI();
		
		String contentType = req.getContentType();
		HttpRequestMultipartHandler multipartHandler = null;
		// For multipart/related the envelope is the text content of the multipart handler, and its
		// attachment blobs are kept for later.
		if(contentType != null && contentType.startsWith("multipart/related")) {
			multipartHandler = new HttpRequestMultipartHandler(rtx);
			try {
				multipartHandler.parse(req, Requests.isGZip(req));
			} catch(Exception ex) {
				throw new WebException("Unable to parse the multipart request", ex);
			}
		}
		
		SAXReader saxReader = createSAXReader();
		doc = null;
		try {
			if(multipartHandler != null) {
				doc = saxReader.read(new StringReader(multipartHandler.getTextContent()));
			} else if (Requests.isGZip(req))
				doc = saxReader.read(new GZIPInputStream(req.getInputStream()));
			else
				doc = saxReader.read(req.getReader());
		} catch (Exception e) {
			throw new WebException("Unable to parse the request SOAP document",
					e);
		}

		// This local element shadows the soapEnvelope field; the field receives the whole document
		// only after the operation has been resolved.
		soapEnvelope = doc.getRootElement();
		if (soapEnvelope == null)
			throw new RTXException("The input document is empty");
		soapVersion = SoapVersion.getByNamespaceUri(soapEnvelope
				.getNamespaceURI());
		if (soapVersion == null)
			throw new WebException("Unrecognized SOAP namespace URI "
					+ soapEnvelope.getNamespaceURI());
		// The version must be one the port model lists, and the root must be that version's
		// Envelope element in its namespace.
		if (!portModel.soapVersions.contains(soapVersion))
			throw new WebException("The port " + portModel
					+ " does not support SOAP " + soapVersion.version
					+ " binding");
		if (!soapEnvelope.getName().equals(soapVersion.envelopeQName.getName()))
			throw new WebException("Expected root element '"
					+ soapVersion.envelopeQName.getName()
					+ "' but found '"
					+ soapEnvelope.getName() + "'");
		if (!soapVersion.namespaceUri.equals(soapEnvelope.getNamespaceURI()))
			throw new WebException("Expected '" + soapVersion.namespaceUri
					+ "' as namespace URI for the root element but found '"
					+ soapEnvelope.getNamespaceURI() + "'");
		
		body = SoapDocumentReader.getSOAPBody(soapEnvelope);
		if (body == null)
			throw new WebException("Expected element '"
					+ soapVersion.bodyQName.getName()
					+ "' with namespace URI '" + soapVersion.namespaceUri + "'");
		if (body.elements().isEmpty())
			throw new WebException("Empty SOAP body");
		// In RPC style only the first Body child names the operation, for example {urn:x}getUser
		// gives the key "{urn:x}getUser".
		if (SoapBindingStyle.RPC_LITERAL == portModel.soapBindingStyle) {
			call = (Element) body.elements().get(0);
			uri = call.getNamespaceURI();
			localName = call.getName();
			operationKey = "{" + (uri != null ? uri : "") + "}"
					+ (localName != null ? localName : "");
			// Find the operation by the namespace URI and name of the first
			// SOAP Body element, keyed as "{"+uri+"}"+localName.
			operationModel = portModel
					.getOperationByKey(operationKey);
			// When the qualified key misses and the element is in the target namespace, the key is
			// retried with an empty namespace: "{}getUser".
			if (operationModel == null && targetNamespaceUri.equals(uri)) {
				operationKey = "{}" + (localName != null ? localName : "");
				operationModel = portModel
						.getOperationByKey(operationKey);
			}
			if (operationModel == null)
				throw new WebException("The name '" + localName
						+ "' (namespace URI '" + uri + "') does not identify"
						+ " a valid operation");
		} else if (SoapBindingStyle.DOCUMENT_LITERAL == portModel.soapBindingStyle) {
			// Document-literal keys are the sorted local names of all Body children joined by "|".
			// Children b and a give "a|b" in any order, and duplicates are kept, so a and a give
			// "a|a".
			List<String> paramNames = new ArrayList<String>();
			for (Iterator i = body.elements().iterator(); i.hasNext();)
				paramNames.add(((Element) i.next()).getQName().getName());
			Collections.sort(paramNames);
			operationModel = portModel.getOperationByKey(StringUtils.join(
					paramNames, "|"));
		}
		// This also covers a binding style that is neither RPC nor document-literal, since the
		// model then stays null.
		if (operationModel == null)
			throw new WebException("Unable to identify the operation to execute");
		this.soapEnvelope = doc;
		// Attachments are added only once the operation is known, so a rejected request
		// contributes none.
		if(multipartHandler != null) {
			requestAttachments.addAll(multipartHandler.getAttachmentBlobs());
		}
		Service service = rtx.getService(operationModel.id);
		OperationDecoratorService opDecorationService = service.getAdapter(OperationDecoratorService.class);
		if (opDecorationService.isProtected()) {	
			String token = null;
			Element tokenE = null;
			
			if(doc!=null) {
				header = SoapDocumentReader.getSOAPHeader(doc.getRootElement());
				// The token element is matched by local name "Authorization" in any namespace
				// among the Header's children.
				tokenE = (Element) header.selectSingleNode("*[local-name()='Authorization']");
				token = tokenE!=null?tokenE.getText():null;
			}
			
			// The HTTP Authorization header is used when the SOAP Header gives no token or a blank
			// one.
			if(StringUtils.isBlank(token)) {
				token = req.getHeader("Authorization");
			}
			// The request is refused only when both sources are blank and no Authorization element
			// exists; an empty element lets a blank token reach checkAuthorization.
			if(StringUtils.isBlank(token) && tokenE == null)
				throw new WebSecurityException("Missing Authorization header");
			this.userIdentity = AuthorizationTokens.checkAuthorization(token, context, rtx);
			if (rtx.getConfiguration().getBooleanProperty("checkWebServicesAccessRights",true)) {
				// Unlike the REST executor, a PermissionException raised here propagates
				// unchanged.
				opDecorationService.checkAccessRights(this.context);
			}
		}
		return operationModel;
	}
	
	/**
	 * Creates a new SAXReader instance with external entities disabled.
	 * 
	 * @return a new {@link SAXReader}
	 */
	private final static SAXReader createSAXReader() {
		SAXReader saxReader = new SAXReader();
		try {
			saxReader.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			// Both external-entity features must be set before any read; either failing aborts
			// with a RuntimeException.
			saxReader
					.setFeature(
							"http://xml.org/sax/features/external-parameter-entities",
							false);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
		return saxReader;
	}
	
	@Override
	protected void reply(ActionResultBean resultBean) throws WebException {
		try {
			HttpServletResponse resp = (HttpServletResponse) context.get("HTTP_SERVLET_RESPONSE", Scope.REQUEST);
			// The preset status is used when positive, otherwise 200.
			resp.setStatus(getResponseStatusCode() > 0 ? getResponseStatusCode() : HttpServletResponse.SC_OK);
			Document soapDoc = (Document) getResponseDocument();
			if (soapDoc == null)
				soapDoc = DocumentFactory.getInstance().createDocument();
			Element root = soapDoc != null ? soapDoc.getRootElement() : null;
			// A document that is already an Envelope of the request's version and namespace is
			// sent unchanged; anything else is rebuilt.
			if (root == null
					|| !root.getName().equals(
							soapVersion.envelopeQName.getName())
					|| !soapVersion.namespaceUri.equals(root
							.getNamespaceURI())) {
				Element soapEnv = SoapDocumentBuilder.addSOAPEnvelope(
						DocumentFactory.getInstance().createDocument(),
						soapVersion);
				Element soapBody = SoapDocumentBuilder.addSOAPBody(soapEnv);
				// RPC style copies the whole root as one Body child; document-literal copies only
				// the root's children, so a root result holding a and b yields a Body holding a
				// and b. With no root the Body is empty.
				if (root != null) {
					if (SoapBindingStyle.RPC_LITERAL == getPortModel().soapBindingStyle)
						soapBody.add(root.createCopy());
					else if (SoapBindingStyle.DOCUMENT_LITERAL == getPortModel().soapBindingStyle) {
						for (Iterator i = root.elementIterator(); i
								.hasNext();)
							soapBody.add(((Element) i.next()).createCopy());
					}
				}
				// The rebuilt envelope replaces the response document, which is serialized with
				// the version's content type and the response attachments.
				soapDoc = soapEnv.getDocument();
			}
			serializeResponse(soapDoc, soapVersion.contentType, getResponseAttachments(), isGzipResponse(), soapVersion, resp);
		} catch (Exception e) {
			throw new WebException("Unable to send SOAP response", e);
		}
	}

	@Override
	public void handleException(Throwable t) throws WebException {
		try {
			HttpServletResponse resp = (HttpServletResponse) context.get("HTTP_SERVLET_RESPONSE", Scope.REQUEST);
			resp.setStatus(getResponseStatusCode() > 0 ? getResponseStatusCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// The version falls back to the default when parseRequest failed before detecting one.
			SoapVersion soapVersion = this.soapVersion != null ? this.soapVersion
					: SoapVersion.DEFAULT;
			resp.setContentType(soapVersion.contentType.value);
			DocumentFactory docFactory = DocumentFactory.getInstance();
			Document doc = docFactory.createDocument();
			Element soapEnv = SoapDocumentBuilder.addSOAPEnvelope(doc, soapVersion);
			Element soapBody = SoapDocumentBuilder.addSOAPBody(soapEnv);
			Element soapFault = SoapDocumentBuilder.addSOAPFault(soapBody,
					"Unable to execute the operation");
			// A null throwable gets a fixed text detail instead of exception details.
			if (t != null)
				SoapDocumentBuilder.addSOAPFaultDetail(soapFault, t);
			else
				SoapDocumentBuilder.addSOAPFaultDetail(soapFault,
						"Unable to execute the operation");
			// The final status is 500 whatever status was set above.
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			XMLUtils.serialize(doc, resp.getWriter());
		} catch (Exception ex) {
			throw new WebException("Unable to compute SOAP fault response", ex);
		}
	}

}
