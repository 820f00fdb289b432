package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The web services of the model: the SOAP and REST ports and their operations, read from the
 * <code>WebServices</code> element of the model descriptor (WEB-INF/descr/_model.descr). Without
 * that element the model has no ports.
 *
 * <pre>
 * &lt;WebServices targetNamespace="http://example.com/ws"&gt;
 *     &lt;!-- SOAP port: envelopes are posted to /soap/orders&lt;urlExt&gt; --&gt;
 *     &lt;Port id="OrdersPort" name="Orders" type="soap" path="soap/orders" description="..."
 *           serviceView="OrdersView" soapVersions="1.1 1.2" bindingStyle="document"&gt;
 *         &lt;Operation id="GetOrder" name="getOrder" namespace="" protected="true" description="..."&gt;
 *             &lt;Input name="orderId"/&gt;
 *             &lt;Output name="order"/&gt;
 *         &lt;/Operation&gt;
 *     &lt;/Port&gt;
 *     &lt;!-- REST port: its path has two segments; operations are reached at /api/items/&lt;path&gt; --&gt;
 *     &lt;Port id="ItemsPort" name="Items" type="rest" path="api/items" description="..."&gt;
 *         &lt;Operation id="GetItem" name="getItem" method="GET" path="{itemId}" protected="false"
 *                    consumes="application/json" description="..."&gt;
 *             &lt;Header name="X-Trace"/&gt;
 *             &lt;Output name="item"/&gt;
 *             &lt;Response id="GetItemOk" name="ok" status="200" contentType="application/json"&gt;
 *                 &lt;Header name="X-Version"/&gt;
 *             &lt;/Response&gt;
 *             &lt;ErrorResponse id="GetItemNotFound" name="notFound" status="404" contentType="application/json"/&gt;
 *         &lt;/Operation&gt;
 *     &lt;/Port&gt;
 * &lt;/WebServices&gt;
 * </pre>
 *
 * <ul>
 * <li>Port: <code>id</code> (required) is the id of its {@link PortService}; <code>type</code> (required) is
 * <code>soap</code> or <code>rest</code>; <code>name</code> defaults to the id; <code>path</code> is the URL
 * path, without leading or trailing slash (two segments for a REST port); <code>serviceView</code> names the
 * service view of the port. A SOAP port has <code>soapVersions</code> (default "1.1 1.2") and
 * <code>bindingStyle</code>, <code>document</code> (default) or <code>rpc</code>.</li>
 * <li>Operation: <code>id</code> (required) is the id of its operation service; <code>name</code> defaults to
 * the id; <code>protected="true"</code> asks for an Authorization token. <code>Input</code> and
 * <code>Output</code> name the parameters (body elements).</li>
 * <li>SOAP operation: <code>namespace</code> (default none) qualifies its RPC call element. The operation is
 * found by the key "{namespace}name" (rpc) or by its sorted input names joined by "|" (document).</li>
 * <li>REST operation: <code>method</code> (GET, POST, PUT, DELETE; default GET); <code>path</code> relative to
 * the port path, whose <code>{name}</code> segments are the path parameters; <code>consumes</code>, the request
 * content type (default application/json); <code>Header</code>, the request headers it reads;
 * <code>Response</code> and <code>ErrorResponse</code>, with <code>id</code> (the id of a response service),
 * <code>name</code>, <code>status</code> (default 200 and 500), <code>contentType</code> (default
 * application/json) and the <code>Header</code>s it sets. The operation is found by the key
 * "METHOD|segment|..." of its path and by "METHOD|name" (its name segments joined by "|").</li>
 * </ul>
 */
public class WebServicesModel {

    private final String targetNamespaceURI;
    private final List<PortModel> ports = new ArrayList<PortModel>();
    private final Map<String, PortModel> portsById = new HashMap<String, PortModel>();
    private final Map<String, PortModel> portsByPath = new HashMap<String, PortModel>();

    /**
     * Reads the web services of the model.
     * @param element the WebServices element, or null for none
     * @throws RTXException if the element is not valid
     */
    public WebServicesModel(Element element) throws RTXException {
        // Without the element, the namespace is "" rather than null, as for an element without the
        // attribute.
        targetNamespaceURI = element == null ? "" : element.attributeValue("targetNamespace", "");
        if (element != null) {
            for (Object child : element.elements("Port")) {
                PortModel port = new PortModel((Element) child);
                // Port ids must be unique, because the id is also the id of the port service.
                if (portsById.put(port.id, port) != null) {
                    throw new RTXException("Duplicate web-service port id '" + port.id + "'");
                }
                ports.add(port);
                // Ports with an empty path are not reachable by path. When two ports share a path,
                // the first in model order wins and the later one is reachable only by id.
                if (port.path.length() > 0 && !portsByPath.containsKey(port.path)) {
                    portsByPath.put(port.path, port);
                }
            }
        }
    }

    /**
     * Returns the target namespace of the web services.
     * @return the namespace URI, "" when there is none
     */
    public String getTargetNamespaceURI() {
        return targetNamespaceURI;
    }

    /**
     * Returns the ports.
     * @return the ports in model order
     */
    public List<PortModel> getPorts() {
        return Collections.unmodifiableList(ports);
    }

    /**
     * Returns a port by id.
     * @param id the port id
     * @return the port, or null
     */
    public PortModel getPortById(String id) {
        return portsById.get(id);
    }

    /**
     * Returns a port by URL path.
     * @param path the path, leading and trailing slashes ignored
     * @return the port, or null
     */
    public PortModel getPortByPath(String path) {
        // For example, "/soap/orders/" finds the port with path "soap/orders". "" finds nothing,
        // since empty paths are never registered.
        return path == null ? null : portsByPath.get(trimSlashes(path));
    }

    /**
     * Returns the protected operations, which the admin console lists beside the protected modules.
     * @return the operation names by operation id
     */
    public Map<String, String> getProtectedOperations() {
        // A new mutable map is built on each call. Operation ids repeated across ports keep the
        // name of the last one.
        Map<String, String> operations = new HashMap<String, String>();
        for (PortModel port : ports) {
            for (OperationModel operation : port.getOperations()) {
                if (operation.isProtected) {
                    operations.put(operation.id, operation.name);
                }
            }
        }
        return operations;
    }

    private static String trimSlashes(String path) {
        // A null path becomes "". Only slashes at the ends are removed, so "soap//orders" keeps
        // its inner slashes.
        return StringUtils.strip(StringUtils.trimToEmpty(path), "/");
    }

    private static String required(Element element, String attribute) throws RTXException {
        // A blank or whitespace-only value counts as missing. The message names the element and
        // its id, or nothing when the id is absent.
        String value = StringUtils.trimToNull(element.attributeValue(attribute));
        if (value == null) {
            throw new RTXException("Missing attribute '" + attribute + "' of the web-services element "
                    + element.getName() + " " + StringUtils.defaultString(element.attributeValue("id")));
        }
        return value;
    }

    private static List<String> names(Element element, String childName) {
        List<String> names = new ArrayList<String>();
        for (Object child : element.elements(childName)) {
            // Names keep document order.
            names.add(((Element) child).attributeValue("name"));
        }
        return Collections.unmodifiableList(names);
    }

    /**
     * A port: a SOAP or REST end point of the model and its operations.
     */
    public static class PortModel {

        /** The id, also the id of the port service. */
        public final String id;

        /** The name. */
        public final String name;

        /** The description, or null. */
        public final String description;

        /** The URL path, without leading or trailing slash. */
        public final String path;

        /** The id of the service view the port belongs to, or null. */
        public final String serviceViewId;

        /** True for a REST port, false for a SOAP port. */
        public final boolean isRestAware;

        /** The SOAP versions the port accepts, empty for a REST port. */
        public final Set<SoapVersion> soapVersions;

        /** The SOAP binding style, null for a REST port. */
        public final SoapBindingStyle soapBindingStyle;

        private final List<OperationModel> operations = new ArrayList<OperationModel>();
        private final Map<String, OperationModel> operationsByKey = new HashMap<String, OperationModel>();

        /**
         * Every final field is assigned in each type branch, and the other branches throw, so type
         * must be checked before the operations are read.
         */
        PortModel(Element element) throws RTXException {
            id = required(element, "id");
            name = element.attributeValue("name", id);
            description = element.attributeValue("description");
            path = trimSlashes(element.attributeValue("path"));
            serviceViewId = element.attributeValue("serviceView");
            String type = required(element, "type");
            // Type and binding style are matched case-sensitively: "REST" or "RPC" is rejected.
            if ("rest".equals(type)) {
                isRestAware = true;
                soapVersions = Collections.emptySet();
                soapBindingStyle = null;
            } else if ("soap".equals(type)) {
                isRestAware = false;
                Set<SoapVersion> versions = EnumSet.noneOf(SoapVersion.class);
                // Versions may be separated by spaces or commas, for example "1.1, 1.2". Repeats
                // collapse in the set. An empty attribute gives no versions.
                for (String version : StringUtils.split(element.attributeValue("soapVersions", "1.1 1.2"), " ,")) {
                    versions.add(soapVersion(version));
                }
                soapVersions = Collections.unmodifiableSet(versions);
                String style = element.attributeValue("bindingStyle", "document");
                if ("document".equals(style)) {
                    soapBindingStyle = SoapBindingStyle.DOCUMENT_LITERAL;
                } else if ("rpc".equals(style)) {
                    soapBindingStyle = SoapBindingStyle.RPC_LITERAL;
                } else {
                    throw new RTXException("Unknown binding style '" + style + "' of the port " + id);
                }
            } else {
                throw new RTXException("Unknown type '" + type + "' of the port " + id);
            }
            for (Object child : element.elements("Operation")) {
                OperationModel operation = new OperationModel(this, (Element) child);
                operations.add(operation);
                // For a REST port, each operation is registered twice: once under its path key and
                // once under its name. A GET operation named "getItem" with path "{itemId}" is
                // found by "GET|{itemId}" and by "GET|getItem".
                addKey(operation.key, operation);
                if (isRestAware) {
                    addKey(operation.requestMethod.name() + "|" + StringUtils.join(segments(operation.name), '|'),
                            operation);
                }
            }
        }

        private void addKey(String key, OperationModel operation) {
            // The first operation registered under a key keeps it. A later duplicate, including a
            // name key equal to an earlier path key, is only reachable through getOperations.
            if (!operationsByKey.containsKey(key)) {
                operationsByKey.put(key, operation);
            }
        }

        /**
         * The attribute text must equal a version string exactly, for example "1.1".
         */
        private static SoapVersion soapVersion(String version) throws RTXException {
            for (SoapVersion soapVersion : SoapVersion.values()) {
                if (soapVersion.version.equals(version)) {
                    return soapVersion;
                }
            }
            throw new RTXException("Unknown SOAP version '" + version + "'");
        }

        /**
         * Returns the operations.
         * @return the operations in model order
         */
        public List<OperationModel> getOperations() {
            return Collections.unmodifiableList(operations);
        }

        /**
         * Returns an operation by key (see the class comment of {@link WebServicesModel}).
         * @param key the key
         * @return the operation, or null
         */
        public OperationModel getOperationByKey(String key) {
            return operationsByKey.get(key);
        }

        @Override
        public String toString() {
            return name + " [" + id + "]";
        }
    }

    /**
     * An operation of a port.
     */
    public static class OperationModel {

        /** The id, also the id of the operation service. */
        public final String id;

        /** The name. */
        public final String name;

        /** The description, or null. */
        public final String description;

        /** The port. */
        public final PortModel port;

        /** The key the port finds the operation by. */
        public final String key;

        /** The HTTP method (POST for SOAP). */
        public final Method requestMethod;

        /** The request content type of a REST operation, null for SOAP. */
        public final ContentType requestContentType;

        /** True if the operation asks for an Authorization token. */
        public final boolean isProtected;

        /** True for an operation of a SOAP port. */
        public final boolean isSoapAware;

        /** True for an operation of a REST port. */
        public final boolean isRestAware;

        /** The names of the path parameters, in path order. */
        public final List<String> pathParameters;

        /** The names of the request headers. */
        public final List<String> headers;

        /** The names of the input parameters. */
        public final List<String> inputParameters;

        /** The names of the output parameters. */
        public final List<String> outputParameters;

        /** The responses. */
        public final List<ResponseModel> responses;

        /** The error responses. */
        public final List<ResponseModel> errorResponses;

        OperationModel(PortModel port, Element element) throws RTXException {
            this.port = port;
            id = required(element, "id");
            name = element.attributeValue("name", id);
            description = element.attributeValue("description");
            // Only the exact value "true" protects the operation; "TRUE" or "yes" leaves it
            // unprotected.
            isProtected = "true".equals(element.attributeValue("protected"));
            isRestAware = port.isRestAware;
            isSoapAware = !port.isRestAware;
            headers = names(element, "Header");
            inputParameters = names(element, "Input");
            outputParameters = names(element, "Output");
            List<String> params = new ArrayList<String>();
            List<ResponseModel> okResponses = new ArrayList<ResponseModel>();
            List<ResponseModel> koResponses = new ArrayList<ResponseModel>();
            if (isRestAware) {
                // Upper-casing with a fixed locale lets "get" or "post" match the Method names
                // regardless of the default locale.
                String method = element.attributeValue("method", "GET").toUpperCase(Locale.ENGLISH);
                try {
                    requestMethod = Method.valueOf(method);
                } catch (IllegalArgumentException e) {
                    // Rethrown as RTXException so that an unknown method fails the model like any
                    // other invalid attribute.
                    throw new RTXException("Unknown method '" + method + "' of the operation " + id);
                }
                requestContentType = ContentType.of(element.attributeValue("consumes", "application/json"));
                List<String> segments = segments(element.attributeValue("path"));
                for (String segment : segments) {
                    // Only a whole segment in braces is a path parameter: "{itemId}" gives
                    // "itemId", while "a{b}" is a literal segment.
                    if (segment.startsWith("{") && segment.endsWith("}")) {
                        params.add(segment.substring(1, segment.length() - 1));
                    }
                }
                // Without a path, the key is the method alone, for example "GET". Path
                // "items/{id}" with POST gives "POST|items|{id}".
                key = segments.isEmpty() ? method : method + "|" + StringUtils.join(segments, '|');
                for (Object child : element.elements("Response")) {
                    okResponses.add(new ResponseModel((Element) child, 200));
                }
                for (Object child : element.elements("ErrorResponse")) {
                    koResponses.add(new ResponseModel((Element) child, 500));
                }
            } else {
                // SOAP envelopes are always posted, and their content type is left to the SOAP
                // version, so it stays null.
                requestMethod = Method.POST;
                requestContentType = null;
                if (port.soapBindingStyle == SoapBindingStyle.RPC_LITERAL) {
                    // An RPC key is the namespace in braces followed by the name, for example
                    // "{}getOrder" when there is no namespace.
                    key = "{" + element.attributeValue("namespace", "") + "}" + name;
                } else {
                    // Sorting makes the document key independent of input order: inputs "orderId"
                    // and "customer" give "customer|orderId". Two operations with the same inputs
                    // share a key, and the first one wins.
                    List<String> sorted = new ArrayList<String>(inputParameters);
                    Collections.sort(sorted);
                    key = StringUtils.join(sorted, '|');
                }
            }
            // The lists are wrapped only here because the REST branch fills them; for a SOAP
            // operation they stay empty.
            pathParameters = Collections.unmodifiableList(params);
            responses = Collections.unmodifiableList(okResponses);
            errorResponses = Collections.unmodifiableList(koResponses);
        }

        @Override
        public String toString() {
            return name + " [" + id + "]";
        }
    }

    /**
     * A response of a REST operation.
     */
    public static class ResponseModel {

        /** The id, also the id of the response service. */
        public final String id;

        /** The name. */
        public final String name;

        /** The HTTP status code. */
        public final int statusCode;

        /** The content type. */
        public final ContentType contentType;

        /** The names of the headers the response sets. */
        public final List<String> headers;

        ResponseModel(Element element, int defaultStatusCode) throws RTXException {
            id = required(element, "id");
            name = element.attributeValue("name", id);
            String status = element.attributeValue("status");
            try {
                // A missing status falls back to the default, 200 for Response and 500 for
                // ErrorResponse. Surrounding spaces are ignored, but non-numeric text fails the
                // model.
                statusCode = status == null ? defaultStatusCode : Integer.parseInt(status.trim());
            } catch (NumberFormatException e) {
                throw new RTXException("Invalid status '" + status + "' of the response " + id);
            }
            contentType = ContentType.of(element.attributeValue("contentType", "application/json"));
            headers = names(element, "Header");
        }
    }

    private static List<String> segments(String path) {
        List<String> segments = new ArrayList<String>();
        // A null path gives no segments. Repeated or edge slashes give no empty segments, so
        // "/a//b/" is ["a", "b"].
        for (String segment : StringUtils.split(StringUtils.defaultString(path), '/')) {
            segments.add(segment.trim());
        }
        return segments;
    }
}
