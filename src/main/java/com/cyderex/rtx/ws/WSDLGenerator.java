/*
 * Builds a WSDL 1.1 definition for a list of SOAP operations. `generate` groups the operations by
 * port and builds one port type per port. The port type's operations get request and response
 * messages from `message`, which also fills a shared map from schema id to namespace. For each
 * SOAP version of the port, `port` then adds a binding and a service port. `types` runs last and
 * turns the collected map into a schema of imports and includes. Every QName uses
 * `targetNamespace`, so `setTargetNamespace` must be called before `generate`.
 */
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapVersion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * Generates the WSDL 1.1 document of SOAP operations: for each port, a port type, a binding and a
 * service port for each of its SOAP versions, with the messages of its operations. The message
 * parts are the operations' <code>Input</code>s and <code>Output</code>s, typed by the body and output
 * parameters of the same name of the operation services, whose schemas the types import. The
 * document holds the variables ${BASE_URI}, ${URI_EXT} and ${XSD_CONTROLLER_PATH}, which
 * {@link com.cyderex.ws.wsdl.WsdlDocuments#resolveVariables} replaces.
 */
public class WSDLGenerator {

    /**
     * WSDL binding namespaces for SOAP 1.1 and 1.2. They are declared as the `soap` and `soap12`
     * prefixes and pick which extension classes the registry creates.
     */
    private static final String SOAP11_BINDING_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String SOAP12_BINDING_NS = "http://schemas.xmlsoap.org/wsdl/soap12/";
    /**
     * The same HTTP transport URI is set on the bindings of both SOAP versions.
     */
    private static final String HTTP_TRANSPORT = "http://schemas.xmlsoap.org/soap/http";
    /**
     * Fallback type for a part when no schema object is found for its name.
     */
    private static final QName XSD_STRING = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "string");

    private final List<WebServicesModel.OperationModel> operations;
    private final RTXManager rtx;
    /**
     * Defaults to the empty namespace; `generate`, `message`, `port` and `body` all read it when
     * building QNames.
     */
    private String targetNamespace = "";

    /**
     * Constructor.
     * @param operations the SOAP operations
     * @param rtx the runtime manager
     */
    public WSDLGenerator(List<WebServicesModel.OperationModel> operations, RTXManager rtx) {
        // The list is kept by reference; `generate` reads it on each call.
        this.operations = operations;
        this.rtx = rtx;
    }

    /**
     * Sets the target namespace of the document.
     * @param targetNamespace the namespace URI
     */
    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    /**
     * Generates the document.
     * @return the WSDL definition
     * @throws WSDLException if the definition cannot be built
     * @throws RTXException if an operation service or schema cannot be read
     */
    public Definition generate() throws WSDLException, RTXException {
        // A populated registry is needed because later casts to `SOAPBinding`, `SOAP12Body` and
        // the like rely on `createExtension` returning those implementations.
        WSDLFactory factory = WSDLFactory.newInstance();
        ExtensionRegistry registry = factory.newPopulatedExtensionRegistry();
        Definition def = factory.newDefinition();
        def.setExtensionRegistry(registry);
        // The definition's local name is the model id of the runtime manager's model service.
        def.setQName(new QName(targetNamespace, rtx.getModelService().getModelId()));
        def.setTargetNamespace(targetNamespace);
        def.addNamespace("tns", targetNamespace);
        def.addNamespace("xsd", XMLConstants.W3C_XML_SCHEMA_NS_URI);
        def.addNamespace("soap", SOAP11_BINDING_NS);
        def.addNamespace("soap12", SOAP12_BINDING_NS);

        // `LinkedHashMap` keeps ports in the order of their first operation, so port types and
        // services come out in that order.
        Map<WebServicesModel.PortModel, List<WebServicesModel.OperationModel>> byPort
                = new LinkedHashMap<WebServicesModel.PortModel, List<WebServicesModel.OperationModel>>();
        for (WebServicesModel.OperationModel operation : operations) {
            if (!byPort.containsKey(operation.port)) {
                byPort.put(operation.port, new ArrayList<WebServicesModel.OperationModel>());
            }
            byPort.get(operation.port).add(operation);
        }
        // Shared by every `message` call. A schema id seen twice keeps one entry at its first
        // position, with the last namespace put.
        Map<String, String> schemas = new LinkedHashMap<String, String>();
        for (Map.Entry<WebServicesModel.PortModel, List<WebServicesModel.OperationModel>> entry : byPort.entrySet()) {
            WebServicesModel.PortModel port = entry.getKey();
            // Chosen per port; it decides how parts are typed and the style of that port's
            // bindings.
            boolean rpc = port.soapBindingStyle == SoapBindingStyle.RPC_LITERAL;
            PortType portType = def.createPortType();
            portType.setQName(new QName(targetNamespace, port.name + "PortType"));
            portType.setUndefined(false);
            for (WebServicesModel.OperationModel operation : entry.getValue()) {
                // The service registered under the operation id must be a `WSOperationService`, or
                // the cast fails.
                WSOperationService service = (WSOperationService) rtx.getService(operation.id);
                javax.wsdl.Operation wsdlOperation = def.createOperation();
                wsdlOperation.setName(operation.name);
                wsdlOperation.setUndefined(false);
                Input input = def.createInput();
                // Messages are named by operation id, not by operation name. For id "square" this
                // gives "squareRequest" and "squareResponse", while the WSDL operation keeps
                // `operation.name`.
                input.setMessage(message(def, operation.id + "Request", operation.inputParameters,
                        service.getBodyParameters(), rpc, schemas));
                wsdlOperation.setInput(input);
                Output output = def.createOutput();
                // Output parts take their schema mapping from the service's output parameters, not
                // its body parameters.
                output.setMessage(message(def, operation.id + "Response", operation.outputParameters,
                        service.getOutputParameters(), rpc, schemas));
                wsdlOperation.setOutput(output);
                portType.addOperation(wsdlOperation);
            }
            def.addPortType(portType);

            // One service per port. A port listing SOAP 1.1 and 1.2 gets two ports, each with its
            // own binding; an empty version list leaves the service without ports.
            Service service = def.createService();
            service.setQName(new QName(targetNamespace, port.name));
            for (SoapVersion version : port.soapVersions) {
                service.addPort(port(def, registry, port, portType, version, rpc));
            }
            def.addService(service);
        }
        // Built after all messages, because only `message` fills `schemas`.
        def.setTypes(types(def, registry, schemas));
        return def;
    }

    /**
     * Creates a writer of WSDL documents.
     * @return the writer
     * @throws WSDLException if no WSDL factory is available
     */
    public WSDLWriter newWSDLWriter() throws WSDLException {
        // Uses a fresh factory and does not depend on any state of this generator.
        return WSDLFactory.newInstance().newWSDLWriter();
    }

    private Message message(Definition def, String name, List<String> partNames, List<BodyParameter> parameters,
            boolean rpc, Map<String, String> schemas) throws RTXException {
        // A message already in the definition under this name is returned as is, so its parts are
        // built only once.
        QName qname = new QName(targetNamespace, name);
        Message message = def.getMessage(qname);
        if (message != null) {
            return message;
        }
        message = def.createMessage();
        message.setQName(qname);
        message.setUndefined(false);
        // One part per name, in the order of `partNames`.
        for (String partName : partNames) {
            Part part = def.createPart();
            part.setName(partName);
            XmlSchemaObject object = null;
            // The loop does not stop at a match, so the last parameter with this name that has
            // both a provider and a mapping decides the object.
            for (BodyParameter parameter : parameters) {
                XsdProvider provider = parameter.getName().equals(partName) ? parameter.getXsdProvider() : null;
                if (provider != null && parameter.getXsdMapping() != null) {
                    object = provider.getXmlSchemaObjectProvider().getXmlSchemaObject(parameter.getXsdMapping());
                    // Every such match records its schema for `types`, even when a later match
                    // overrides the object.
                    schemas.put(parameter.getSchemaId(), provider.getTargetNamespace());
                }
            }
            // Document style refers to the element itself. RPC style uses the element's type name
            // instead; for example, an element typed xsd:int gives type="xsd:int". An element with
            // no type name matches no branch below and ends as xsd:string.
            if (object instanceof XmlSchemaElement && !rpc) {
                part.setElementName(((XmlSchemaElement) object).getQName());
            } else if (object instanceof XmlSchemaElement && ((XmlSchemaElement) object).getSchemaTypeName() != null) {
                part.setTypeName(((XmlSchemaElement) object).getSchemaTypeName());
            } else if (object instanceof XmlSchemaType) {
                part.setTypeName(((XmlSchemaType) object).getQName());
            } else {
                // Also reached when no parameter matched or the lookup returned null.
                part.setTypeName(XSD_STRING);
            }
            message.addPart(part);
        }
        // Registering the message lets a later call with the same name reuse it.
        def.addMessage(message);
        return message;
    }

    private Port port(Definition def, ExtensionRegistry registry, WebServicesModel.PortModel port, PortType portType,
            SoapVersion version, boolean rpc) throws WSDLException {
        // Any version other than `SOAP_11` is treated as SOAP 1.2.
        boolean soap11 = version == SoapVersion.SOAP_11;
        String bindingNs = soap11 ? SOAP11_BINDING_NS : SOAP12_BINDING_NS;
        String suffix = soap11 ? "Soap11" : "Soap12";
        String style = rpc ? "rpc" : "document";

        Binding binding = def.createBinding();
        // For port "Calc" with SOAP 1.2, this names the binding "CalcSoap12Binding" and the port
        // "CalcSoap12".
        binding.setQName(new QName(targetNamespace, port.name + suffix + "Binding"));
        binding.setPortType(portType);
        binding.setUndefined(false);
        // The registry maps the `binding` QName to `SOAPBinding` or `SOAP12Binding` according to
        // `bindingNs`, which the casts below rely on.
        ExtensibilityElement soapBinding = registry.createExtension(Binding.class, new QName(bindingNs, "binding"));
        if (soap11) {
            ((SOAPBinding) soapBinding).setStyle(style);
            ((SOAPBinding) soapBinding).setTransportURI(HTTP_TRANSPORT);
        } else {
            ((SOAP12Binding) soapBinding).setStyle(style);
            ((SOAP12Binding) soapBinding).setTransportURI(HTTP_TRANSPORT);
        }
        binding.addExtensibilityElement(soapBinding);
        // The port type holds a raw list, hence the cast; each of its operations gets a binding
        // operation of the same name.
        for (Object item : portType.getOperations()) {
            javax.wsdl.Operation operation = (javax.wsdl.Operation) item;
            BindingOperation bindingOperation = def.createBindingOperation();
            bindingOperation.setName(operation.getName());
            bindingOperation.setOperation(operation);
            ExtensibilityElement soapOperation = registry.createExtension(BindingOperation.class,
                    new QName(bindingNs, "operation"));
            // The SOAP action is left empty for every operation.
            if (soap11) {
                ((SOAPOperation) soapOperation).setSoapActionURI("");
            } else {
                ((SOAP12Operation) soapOperation).setSoapActionURI("");
            }
            bindingOperation.addExtensibilityElement(soapOperation);
            BindingInput bindingInput = def.createBindingInput();
            // Input and output each get their own body extension with the same style rules.
            bindingInput.addExtensibilityElement(body(registry, BindingInput.class, bindingNs, rpc));
            bindingOperation.setBindingInput(bindingInput);
            BindingOutput bindingOutput = def.createBindingOutput();
            bindingOutput.addExtensibilityElement(body(registry, BindingOutput.class, bindingNs, rpc));
            bindingOperation.setBindingOutput(bindingOutput);
            binding.addBindingOperation(bindingOperation);
        }
        def.addBinding(binding);

        Port wsdlPort = def.createPort();
        wsdlPort.setName(port.name + suffix);
        wsdlPort.setBinding(binding);
        ExtensibilityElement address = registry.createExtension(Port.class, new QName(bindingNs, "address"));
        // The location stays a template. For path "calc" it reads "${BASE_URI}/calc${URI_EXT}"
        // until the variables are resolved.
        String location = "${BASE_URI}/" + port.path + "${URI_EXT}";
        if (soap11) {
            ((SOAPAddress) address).setLocationURI(location);
        } else {
            ((SOAP12Address) address).setLocationURI(location);
        }
        wsdlPort.addExtensibilityElement(address);
        return wsdlPort;
    }

    /**
     * The registry returns `SOAPBody` for the SOAP 1.1 namespace and `SOAP12Body` otherwise; the
     * `instanceof` test picks the right cast.
     */
    private ExtensibilityElement body(ExtensionRegistry registry, Class<?> parent, String bindingNs, boolean rpc)
            throws WSDLException {
        ExtensibilityElement body = registry.createExtension(parent, new QName(bindingNs, "body"));
        if (body instanceof SOAPBody) {
            ((SOAPBody) body).setUse("literal");
            // The RPC style puts the target namespace on the body; the document style leaves it
            // unset.
            if (rpc) {
                ((SOAPBody) body).setNamespaceURI(targetNamespace);
            }
        } else {
            ((SOAP12Body) body).setUse("literal");
            if (rpc) {
                ((SOAP12Body) body).setNamespaceURI(targetNamespace);
            }
        }
        return body;
    }

    /* A schema that imports (or includes, when they have no namespace) the schemas of the parts. */
    private static Types types(Definition def, ExtensionRegistry registry, Map<String, String> schemas)
            throws WSDLException {
        Types types = def.createTypes();
        Schema schema = (Schema) registry.createExtension(Types.class,
                new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema"));
        org.w3c.dom.Document dom;
        try {
            // Any failure to get a DOM builder is wrapped as a WSDL configuration error.
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            dom = builderFactory.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new WSDLException(WSDLException.CONFIGURATION_ERROR, "Unable to create the types", e);
        }
        // Namespace-aware so that the element is in the XML Schema namespace under the `xsd`
        // prefix. No `targetNamespace` attribute is set on it.
        org.w3c.dom.Element schemaElement = dom.createElementNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "xsd:schema");
        dom.appendChild(schemaElement);
        for (Map.Entry<String, String> entry : schemas.entrySet()) {
            // An empty namespace gives an `xsd:include` with no namespace attribute. Otherwise,
            // for example "calc.xsd" mapped to "urn:calc" gives an import with
            // namespace="urn:calc" and schemaLocation="${XSD_CONTROLLER_PATH}calc.xsd".
            boolean include = entry.getValue().length() == 0;
            org.w3c.dom.Element reference = dom.createElementNS(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                    include ? "xsd:include" : "xsd:import");
            if (!include) {
                reference.setAttribute("namespace", entry.getValue());
            }
            // The schema id is appended to the variable with no separator, so the path it resolves
            // to must supply any separator.
            reference.setAttribute("schemaLocation", "${XSD_CONTROLLER_PATH}" + entry.getKey());
            schemaElement.appendChild(reference);
        }
        // The `Schema` extension wraps this DOM element, which is what the writer outputs under
        // `types`.
        schema.setElement(schemaElement);
        types.addExtensibilityElement(schema);
        return types;
    }
}
