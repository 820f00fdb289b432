/*
 * Builds a WADL document from REST operation models. Resources are nested under port paths and
 * then operation paths, and each operation adds a method with its request parameters, body
 * representations and responses. One map of resources, keyed by both port paths and combined
 * paths, is shared across the loop so operations with the same path share one resource element.
 * Schema ids seen while building representations are collected in order and turned into grammar
 * includes once every operation has been processed.
 */
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.ws.rest.Method;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Generates the WADL document of REST operations: a resource for each port path, holding a
 * resource for each operation path (its path parameters as template parameters) with the
 * operation's method, request (query, header and body parameters) and responses. The body
 * representations name the elements of the body and response parameters, whose schemas the
 * grammars include. The document holds the variables ${BASE_URI} and ${XSD_CONTROLLER_PATH},
 * which {@link com.cyderex.ws.wadl.WadlDocuments#resolveVariables} replaces.
 */
public class WADLGenerator {

    private static final Namespace WADL = Namespace.get("http://wadl.dev.java.net/2009/02");
    /**
     * Declared on the root element so that every param can use the type "xsd:string".
     */
    private static final Namespace XSD = Namespace.get("xsd", XMLConstants.W3C_XML_SCHEMA_NS_URI);

    /**
     * The list order sets the order of resources and methods in the document.
     */
    private final List<WebServicesModel.OperationModel> operations;
    private final RTXManager rtx;

    /**
     * Constructor.
     * @param operations the REST operations
     * @param rtx the runtime manager
     */
    public WADLGenerator(List<WebServicesModel.OperationModel> operations, RTXManager rtx) {
        this.operations = operations;
        this.rtx = rtx;
    }

    /**
     * Generates the document.
     * @return the WADL document
     * @throws RTXException if an operation or response service, or a schema, cannot be read
     */
    public Document generate() throws RTXException {
        Document doc = DocumentFactory.getInstance().createDocument();
        Element application = doc.addElement(QName.get("application", WADL));
        application.add(XSD);
        // Grammars are added before resources, so the includes come first in the document even
        // though they are filled in last.
        Element grammars = application.addElement(QName.get("grammars", WADL));
        Element resources = application.addElement(QName.get("resources", WADL)).addAttribute("base", "${BASE_URI}/");
        Set<String> schemas = new LinkedHashSet<String>();
        Map<String, Element> resourcesByPath = new LinkedHashMap<String, Element>();
        for (WebServicesModel.OperationModel operation : operations) {
            Element portResource = resourcesByPath.get(operation.port.path);
            if (portResource == null) {
                portResource = resources.addElement(QName.get("resource", WADL)).addAttribute("path", operation.port.path);
                resourcesByPath.put(operation.port.path, portResource);
            }
            // The first '|' segment of the key is dropped and the remaining bars become slashes:
            // "shop|items|{id}" gives "items/{id}". A key with no '|' gives an empty path.
            String path = StringUtils.substringAfter(operation.key, "|").replace('|', '/');
            // Port paths and combined paths share one map. For port "shop", the key here is
            // "shop/items/{id}".
            String key = operation.port.path + "/" + path;
            Element resource = resourcesByPath.get(key);
            if (resource == null) {
                resource = portResource.addElement(QName.get("resource", WADL)).addAttribute("path", path);
                // Template parameters are written only when the resource is first created, so a
                // later operation on the same path reuses the first operation's parameters.
                for (String parameter : operation.pathParameters) {
                    addParam(resource, parameter, "template");
                }
                resourcesByPath.put(key, resource);
            }
            // The operation id must name a WSOperationService, or the cast throws
            // ClassCastException.
            WSOperationService service = (WSOperationService) rtx.getService(operation.id);
            Element method = resource.addElement(QName.get("method", WADL))
                    .addAttribute("name", operation.requestMethod.name()).addAttribute("id", operation.id);
            Element request = method.addElement(QName.get("request", WADL));
            for (QueryStringParameter parameter : service.getQueryStringParameter()) {
                addParam(request, parameter.getName(), "query");
            }
            for (Header header : service.getHeaders()) {
                addParam(request, header.getName(), "header");
            }
            // Protected operations also list an Authorization header.
            if (operation.isProtected) {
                addParam(request, "Authorization", "header");
            }
            // A GET or DELETE never gets a request representation, even when its service has body
            // parameters.
            if (operation.requestMethod != Method.GET && operation.requestMethod != Method.DELETE
                    && !service.getBodyParameters().isEmpty()) {
                addRepresentation(request, operation.requestContentType.mediaType, service.getBodyParameters(), schemas);
            }
            // Success responses are written first, then error responses, both in the same way.
            for (WebServicesModel.ResponseModel responseModel : operation.responses) {
                addResponse(method, responseModel, schemas);
            }
            for (WebServicesModel.ResponseModel responseModel : operation.errorResponses) {
                addResponse(method, responseModel, schemas);
            }
        }
        // The LinkedHashSet writes each schema once, in the order it was first seen.
        for (String schema : schemas) {
            grammars.addElement(QName.get("include", WADL)).addAttribute("href", "${XSD_CONTROLLER_PATH}" + schema);
        }
        return doc;
    }

    /**
     * Adds a response element with its status and headers. The body representation comes from the
     * service named by the response id, which must be a WSOperationService.
     */
    private void addResponse(Element method, WebServicesModel.ResponseModel responseModel, Set<String> schemas)
            throws RTXException {
        Element response = method.addElement(QName.get("response", WADL))
                .addAttribute("status", Integer.toString(responseModel.statusCode));
        WSOperationService service = (WSOperationService) rtx.getService(responseModel.id);
        for (String header : responseModel.headers) {
            addParam(response, header, "header");
        }
        addRepresentation(response, responseModel.contentType.mediaType, service.getBodyParameters(), schemas);
    }

    private static void addParam(Element parent, String name, String style) {
        // Every parameter is typed as a string, whatever its real type.
        parent.addElement(QName.get("param", WADL)).addAttribute("name", name).addAttribute("style", style)
                .addAttribute("type", XSD.getPrefix() + ":string");
    }

    /* A representation for each parameter described by a schema element, or one without element. */
    private static void addRepresentation(Element parent, String mediaType, List<BodyParameter> parameters,
            Set<String> schemas) throws RTXException {
        // Set once an element representation is written, so the bare fallback is skipped.
        boolean added = false;
        for (BodyParameter parameter : parameters) {
            XsdProvider provider = parameter.getXsdProvider();
            // The object is null when the parameter has no schema or no mapping. A mapping to a
            // schema type rather than an element is also skipped below.
            XmlSchemaObject object = provider == null || parameter.getXsdMapping() == null ? null
                    : provider.getXmlSchemaObjectProvider().getXmlSchemaObject(parameter.getXsdMapping());
            if (object instanceof XmlSchemaElement) {
                javax.xml.namespace.QName name = ((XmlSchemaElement) object).getQName();
                Element representation = parent.addElement(QName.get("representation", WADL))
                        .addAttribute("mediaType", mediaType);
                if (name.getNamespaceURI().length() > 0) {
                    // The prefix uses the set size before this schema is added: with two ids
                    // already collected it is "ns2". It is declared on the representation itself,
                    // so reusing a prefix on another representation does not clash.
                    String prefix = "ns" + schemas.size();
                    representation.addNamespace(prefix, name.getNamespaceURI());
                    representation.addAttribute("element", prefix + ":" + name.getLocalPart());
                } else {
                    representation.addAttribute("element", name.getLocalPart());
                }
                schemas.add(parameter.getSchemaId());
                added = true;
            }
        }
        // With no element representation, one bare representation carries the media type. A null
        // media type adds nothing.
        if (!added && mediaType != null) {
            parent.addElement(QName.get("representation", WADL)).addAttribute("mediaType", mediaType);
        }
    }
}
