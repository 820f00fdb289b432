package com.cyderex.rtx.ws;

import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.actions.ActionResultBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.resource.BlobWithCid;
import com.cyderex.web.mvc.ws.PortServiceExecutor;
import com.cyderex.web.mvc.ws.RestPortServiceExecutor;
import com.cyderex.web.mvc.ws.SoapPortServiceExecutor;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapDocumentReader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The service of a SOAP or REST port of the model (WEB-INF/descr/&lt;portId&gt;.descr, whose root
 * names this class): it runs an operation on the request that the port's executor
 * ({@link PortServiceExecutor#KEY}) has parsed and sets the executor's response document.
 * <p>
 * The operation's input parameters (its <code>Input</code>s and path parameters) are read from the
 * request: the elements of the SOAP body (of the call element with the RPC style), the fields of a
 * JSON body, the children of the root of an XML body, or the parts of a multipart/form-data body;
 * an element or field that refers to an attachment (<code>href="cid:..."</code>, <code>"cid:..."</code>)
 * gives its BLOB. They go to the request context as <code>operationId.name</code>, and as
 * <code>name</code> for the operation chain. The outputs of the chain named by the operation's
 * <code>Output</code>s make the response: a JSON object of them, or an element
 * <code>&lt;name&gt;Response</code> (in the target namespace; the name of a SOAP operation, or of the
 * operation service of a REST one) with an element for each; a BLOB output becomes a response
 * attachment referred to by its <code>cid:</code>. A REST response has the status and content type
 * of the operation's first <code>Response</code> (of its first <code>ErrorResponse</code> when the
 * chain ends with "error"), JSON by default.
 */
public class WSPortService extends AbstractService implements PortService {

    private static final String CID_PREFIX = "cid:";

    /**
     * Constructor.
     * @param id the port id
     * @param rtx the runtime manager
     * @param descr the port descriptor
     */
    public WSPortService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    /**
     * Wraps the checked exception, since this getter declares none.
     */
    public WebServicesModel.PortModel getModel() {
        try {
            return WSService.get(getManager()).getWebServicesModel().getPortById(getId());
        } catch (RTXException e) {
            throw new IllegalStateException(e);
        }
    }

    public ActionResultBean execute(String operationId, NavigationContext context) throws RTXException {
        PortServiceExecutor executor = PortServiceExecutor.KEY.get(context);
        WebServicesModel.OperationModel operation = executor.getOperationModel();
        WSOperationService service = (WSOperationService) getManager().getService(operationId);
        // Inputs are first stored under "operationId.name", so two operations' inputs of the same
        // name stay apart.
        for (Map.Entry<String, Object> input : readInputs(executor, operation).entrySet()) {
            context.set(operationId + "." + input.getKey(), input.getValue(), Scope.REQUEST);
        }
        // Path parameters are not read by readInputs. They are copied from whatever
        // "operationId.name" already holds in the request scope.
        Set<String> names = new LinkedHashSet<String>(operation.inputParameters);
        names.addAll(operation.pathParameters);
        for (String name : names) {
            context.set(name, context.get(operationId + "." + name, Scope.REQUEST), Scope.REQUEST);
        }
        ActionResultBean result = service.execute(context);
        // The "error" result code selects the error responses and suppresses the response
        // document.
        boolean error = "error".equals(result.getResultCode());
        ContentType contentType = executor.getResponseContentType();
        if (operation.isRestAware) {
            List<WebServicesModel.ResponseModel> responses = error ? operation.errorResponses : operation.responses;
            if (!responses.isEmpty()) {
                // The status comes from the first response. With none, the executor's status is
                // left as it is.
                executor.setResponseStatusCode(responses.get(0).statusCode);
            }
            // A content type already set by the executor wins. Otherwise the first response's is
            // used, or JSON when there is none.
            if (contentType == null) {
                contentType = responses.isEmpty() ? ContentType.JSON : responses.get(0).contentType;
                executor.setResponseContentType(contentType);
            }
        }
        if (!error) {
            // Anything but a JSON content type, including none as for SOAP, gives an XML document.
            executor.setResponseDocument(contentType != null && contentType.isJson()
                    ? jsonResponse(executor, operation, result)
                    : xmlResponse(executor, operation, result, operation.isSoapAware ? operation.name : service.getName()));
        }
        return result;
    }

    private Map<String, Object> readInputs(PortServiceExecutor executor, WebServicesModel.OperationModel operation)
            throws RTXException {
        Map<String, Object> inputs = new LinkedHashMap<String, Object>();
        if (executor instanceof SoapPortServiceExecutor) {
            Element body = SoapDocumentReader.getSOAPBody(
                    ((SoapPortServiceExecutor) executor).getSoapEnvelope().getRootElement());
            // With the RPC style the inputs are the children of the call element, taken as the
            // body's first child. The body must therefore have at least one child.
            Element container = getModel().soapBindingStyle == SoapBindingStyle.RPC_LITERAL
                    ? (Element) body.elements().get(0) : body;
            readElements(container, executor, operation, inputs);
        } else if (executor instanceof RestPortServiceExecutor) {
            RestPortServiceExecutor rest = (RestPortServiceExecutor) executor;
            Object document = rest.getInputRestDocument();
            if (document instanceof ObjectNode) {
                // Only declared input parameters are read, and null fields are skipped. Objects
                // and arrays are passed on as their JSON text.
                for (String name : operation.inputParameters) {
                    JsonNode field = ((ObjectNode) document).get(name);
                    if (field != null && !field.isNull()) {
                        inputs.put(name, value(field.isValueNode() ? field.asText() : field.toString(), executor));
                    }
                }
            } else if (document instanceof Document) {
                readElements(((Document) document).getRootElement(), executor, operation, inputs);
            }
            // Form-data parts are added after the body inputs and are not filtered by the declared
            // names, so a part replaces a body input of the same name.
            if (rest.getFormDataStringParts() != null) {
                inputs.putAll(rest.getFormDataStringParts());
            }
            if (rest.getFormDataFileParts() != null) {
                inputs.putAll(rest.getFormDataFileParts());
            }
        }
        return inputs;
    }

    private static void readElements(Element container, PortServiceExecutor executor,
            WebServicesModel.OperationModel operation, Map<String, Object> inputs) throws RTXException {
        for (Object child : container.elements()) {
            Element element = (Element) child;
            // Only declared names are read. With repeated elements of one name, the last one wins.
            if (operation.inputParameters.contains(element.getName())) {
                String href = element.attributeValue("href");
                // An href attribute takes precedence over the element text.
                inputs.put(element.getName(), value(href != null ? href : element.getText(), executor));
            }
        }
    }

    /* The BLOB of an attachment reference, or else the text itself. */
    private static Object value(String text, PortServiceExecutor executor) throws RTXException {
        if (text.startsWith(CID_PREFIX)) {
            // Angle brackets are stripped on both sides, so "cid:<a@b>" matches an attachment
            // whose cid is "<a@b>".
            String cid = StringUtils.strip(text.substring(CID_PREFIX.length()), "<>");
            for (BlobWithCid attachment : executor.getRequestAttachments()) {
                if (cid.equals(StringUtils.strip(attachment.cid, "<>"))) {
                    return attachment.blob;
                }
            }
            // An unresolved attachment reference fails the whole request.
            throw new RTXException("Missing attachment " + text);
        }
        return text;
    }

    /* Adds a BLOB output as a response attachment and returns its reference. */
    private static String attach(String name, Blob blob, PortServiceExecutor executor) {
        // For example, "file.<random UUID>@cyderex". The attachment is registered with angle
        // brackets, while the returned reference has none.
        String cid = name + "." + UUID.randomUUID() + "@cyderex";
        executor.addResponseAttachment("<" + cid + ">", blob);
        return CID_PREFIX + cid;
    }

    private static JsonNode jsonResponse(PortServiceExecutor executor, WebServicesModel.OperationModel operation,
            ActionResultBean result) {
        ObjectNode response = JsonNodeFactory.instance.objectNode();
        for (String name : operation.outputParameters) {
            Object value = result.get(name);
            if (value == null) {
                response.putNull(name);
            } else if (value instanceof Blob) {
                response.put(name, attach(name, (Blob) value, executor));
            } else if (value instanceof Boolean) {
                response.put(name, (Boolean) value);
            } else if (value instanceof Number) {
                // Building from the value's text keeps its decimal form, e.g. a Double 0.1 is
                // written as 0.1 rather than its binary expansion.
                response.put(name, new BigDecimal(value.toString()));
            } else {
                response.put(name, value.toString());
            }
        }
        return response;
    }

    private Document xmlResponse(PortServiceExecutor executor, WebServicesModel.OperationModel operation,
            ActionResultBean result, String rootName) throws RTXException {
        Namespace ns = Namespace.get(WSService.get(getManager()).getWebServicesModel().getTargetNamespaceURI());
        // RPC literal parts are unqualified, while document-style children are in the target
        // namespace.
        Namespace childNs = getModel().soapBindingStyle == SoapBindingStyle.RPC_LITERAL ? Namespace.NO_NAMESPACE : ns;
        Document document = DocumentFactory.getInstance().createDocument();
        Element root = document.addElement(QName.get(rootName + "Response", ns));
        for (String name : operation.outputParameters) {
            Object value = result.get(name);
            // Every declared output gets an element, left empty when its value is null.
            Element element = root.addElement(QName.get(name, childNs));
            if (value instanceof Blob) {
                element.addAttribute("href", attach(name, (Blob) value, executor));
            } else if (value instanceof BigDecimal) {
                // toPlainString avoids exponent notation, e.g. 1E+3 is written as "1000".
                element.setText(((BigDecimal) value).toPlainString());
            } else if (value != null) {
                element.setText(value.toString());
            }
        }
        return document;
    }
}
