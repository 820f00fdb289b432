/*
 * Builds a Swagger-style JSON description of the REST-exposed operations in the web services model
 * held by the runtime manager. computeData walks each REST-aware port and then each REST-aware
 * operation in it. Each port becomes a tag, each operation a path, and under that path one method
 * entry is keyed by the lowercase HTTP method. Header, query, form and path parameters come from
 * the operation's service when it provides them. The two private helpers build request and
 * response body entries and, as a side effect, write generated schemas into the shared definitions
 * node. Tags, paths and definitions are attached to the root only after every port has been
 * processed.
 */
package com.cyderex.web.mvc.ws;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.FormDataParameter;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.QueryStringParameter;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServiceParameterProvider;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;
import com.cyderex.xsd.RandomValuesGenerator;
import com.cyderex.xsd.json.JsonStubGeneratorSwagger;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaType;

public class WebServicesSwaggerGenerator extends AbstractSwaggerGenerator {


    /**
     * Hands all arguments to the superclass, so any WebException or RTXException raised there
     * surfaces from construction.
     */
    public WebServicesSwaggerGenerator(RandomValuesGenerator valueGenerator, HttpServletRequest request, RTXManager rtx) throws WebException, RTXException {
        super(valueGenerator, request, rtx);
    }

    @Override
    public ObjectNode computeData() throws WebException {
        try {
            // The model is read afresh on each call; nothing from a previous call is reused.
            WebServicesModel wsModel = WSService.get(rtx).getWebServicesModel();
            ObjectNode swagger = JsonNodeFactory.instance.objectNode();
            // The root is configured by the superclass before the tags, paths and definitions
            // sections are added to it.
            this.configureSwagger(swagger);
            ArrayNode tagsNode = JsonNodeFactory.instance.arrayNode();
            ObjectNode pathsNode = JsonNodeFactory.instance.objectNode();
            ObjectNode definitionsNode = JsonNodeFactory.instance.objectNode();

            // Keyed by the built path so that operations sharing a path merge into one path item.
            // For example, GET and POST operations both at "/orders/item" end up in one node under
            // "get" and "post". Being a HashMap, its iteration order sets the order of paths in
            // the output, not the model order.
            Map<String, ObjectNode> operationsByPath = Maps.newHashMap();

            for (WebServicesModel.PortModel portModel: wsModel.getPorts()) {

                // A port that is not REST-aware contributes neither a tag nor any paths.
                if (!portModel.isRestAware) continue;

                //create port tag
                ObjectNode portTag = JsonNodeFactory.instance.objectNode();
                // Each method entry below refers back to this tag by the same port name.
                portTag.put("name", portModel.name);
                portTag.put("description", portModel.description);

                tagsNode.add(portTag);


                for (WebServicesModel.OperationModel operationModel: portModel.getOperations()) {

                    if (!operationModel.isRestAware) continue;

                    // For example, port path "orders" and operation name "create" give
                    // "/orders/create".
                    String operationPath = "/" + portModel.path + "/" + operationModel.name;
                    // Reusing an existing node keeps methods already registered for this path. A
                    // second operation with the same path and the same HTTP method replaces the
                    // earlier one at the method key.
                    ObjectNode operationNode = operationsByPath.containsKey(operationPath)?
                            operationsByPath.get(operationPath) : JsonNodeFactory.instance.objectNode();
                    Method requestMethod = operationModel.requestMethod;

                    //create method node
                    ObjectNode methodNode = JsonNodeFactory.instance.objectNode();

                    //add tags to method node
                    ArrayNode methodTags = JsonNodeFactory.instance.arrayNode();
                    methodTags.add(portModel.name);
                    methodNode.set("tags", methodTags);

                    //set operation id, name and summary
                    methodNode.put("operationId", operationModel.id);
                    methodNode.put("name", operationModel.name);
                    methodNode.put("summary", operationModel.description);


                    // GET and DELETE get no consumes entry. Other methods always get one, but it
                    // stays an empty array when the request content type is not JSON, XML or
                    // multipart form data.
                    if (Method.GET!=requestMethod && Method.DELETE!=requestMethod) {
                        //create consumes node
                        ArrayNode consumedContentTypesNode = JsonNodeFactory.instance.arrayNode();
                        ContentType consumedContentType = operationModel.requestContentType;
                        if (ContentType.JSON==consumedContentType) {
                            consumedContentTypesNode.add("application/json");
                        }
                        else if (ContentType.XML==consumedContentType) {
                            consumedContentTypesNode.add("application/xml");
                        }
                        else if (ContentType.MULTIPART_FORM_DATA==consumedContentType) {
                            consumedContentTypesNode.add("multipart/form-data");
                        }

                        methodNode.set("consumes", consumedContentTypesNode);


                    }

                    ArrayNode producedContentTypesNode = JsonNodeFactory.instance.arrayNode();
                    // A set, so several responses of one media type list it once in produces. As a
                    // HashSet it does not keep insertion order.
                    Set<String> responseContentTypes = Sets.newHashSet();

                    //create parameters node for method
                    ArrayNode parametersNode = JsonNodeFactory.instance.arrayNode();

                    // The service is looked up by the operation id. If it does not provide web
                    // service parameters, the parameters array stays empty, and that includes the
                    // operation's path parameters, since they are added inside this block too.
                    Service service = this.rtx.getService(operationModel.id);
                    if (service instanceof WebServiceParameterProvider) {
                        // A body parameter is added only for methods that carry a body. Multipart
                        // requests are excluded because their fields are described as formData
                        // parameters further down.
                        if (Method.GET!=requestMethod && Method.DELETE!=requestMethod &&
                                ContentType.MULTIPART_FORM_DATA!=operationModel.requestContentType) {
                            parametersNode.add(
                                    computeRequestParameterData(((WebServiceParameterProvider)service).getBodyParameters(),
                                            operationModel.requestContentType, operationModel, definitionsNode)
                            );
                        }
                        // The service's headers are all listed as optional strings.
                        for (Header header: ((WebServiceParameterProvider)service).getHeaders()) {
                            ObjectNode headerNode = JsonNodeFactory.instance.objectNode();
                            headerNode.put("in", "header");
                            headerNode.put("name", header.getName());
                            headerNode.put("required", false);
                            headerNode.put("description", header.getDescription());
                            headerNode.put("type", "string");

                            parametersNode.add(headerNode);
                        }
                        // Protected operations get an extra optional Authorization header, added
                        // after the service's own headers.
                        if (operationModel.isProtected) {
                            ObjectNode authorizationHeaderNode = JsonNodeFactory.instance.objectNode();
                            authorizationHeaderNode.put("in", "header");
                            authorizationHeaderNode.put("name", "Authorization");
                            authorizationHeaderNode.put("required", false);
                            authorizationHeaderNode.put("type", "string");

                            parametersNode.add(authorizationHeaderNode);
                        }
                        // Query string parameters are listed as optional strings.
                        for (QueryStringParameter queryParameter: ((WebServiceParameterProvider)service).getQueryStringParameter()) {
                            ObjectNode queryParameterNode = JsonNodeFactory.instance.objectNode();
                            queryParameterNode.put("in", "query");
                            queryParameterNode.put("name", queryParameter.getName());
                            queryParameterNode.put("description", queryParameter.getDescription());
                            queryParameterNode.put("required", false);
                            queryParameterNode.put("type", "string");
                            parametersNode.add(queryParameterNode);
                        }

                        for (FormDataParameter formDataParameter: ((WebServiceParameterProvider)service).getFormDataParameters()) {
                            ObjectNode formDataParameterNode = JsonNodeFactory.instance.objectNode();
                            formDataParameterNode.put("in", "formData");
                            formDataParameterNode.put("name", formDataParameter.getName());
                            formDataParameterNode.put("required", true);
                            // A STRING form field becomes "string"; any other form field type
                            // becomes "file".
                            formDataParameterNode.put("type", FormDataParameter.FormDataParameterType.STRING==formDataParameter.getType()?"string":"file");

                            parametersNode.add(formDataParameterNode);
                        }


                        // Path parameter names come from the operation model rather than the
                        // service, and each is a required string.
                        for (String pathParameter: operationModel.pathParameters) {
                            ObjectNode pathParameterNode = JsonNodeFactory.instance.objectNode();
                            pathParameterNode.put("in", "path");
                            pathParameterNode.put("name", pathParameter);
                            pathParameterNode.put("required", true);
                            pathParameterNode.put("type", "string");

                            parametersNode.add(pathParameterNode);
                        }

                    }

                    methodNode.set("parameters", parametersNode);

                    //responses
                    ObjectNode responsesNode = JsonNodeFactory.instance.objectNode();
                    // Each response is keyed by its status code as text; for example, 404 gives
                    // the key "404" and the description "NOT FOUND". The schema comes from the
                    // body parameters of the service found under the response's id, and the helper
                    // also stores that schema in definitions.
                    for (WebServicesModel.ResponseModel responseModel: operationModel.responses) {
                        ObjectNode responseNode = JsonNodeFactory.instance.objectNode();
                        responseNode.put("description", StringUtils.upperCase(HttpStatus.getStatusText(responseModel.statusCode)));
                        responseNode.set("schema", computeResponseParameterData(((WebServiceParameterProvider)this.rtx
                              .getService(responseModel.id)).getBodyParameters(), responseModel.contentType, responseModel, definitionsNode));

                        responsesNode.set(Integer.toString(responseModel.statusCode), responseNode);

                        // Only JSON and XML responses add to produces; other content types are
                        // left out.
                        ContentType producedContentType = responseModel.contentType;
                        if (ContentType.JSON==producedContentType) responseContentTypes.add("application/json");
                        else if (ContentType.XML==producedContentType) responseContentTypes.add("application/xml");

                    }

                    // Error responses use the same status-code keys, so an error response with the
                    // same code as a success response replaces it in the responses node.
                    for (WebServicesModel.ResponseModel responseModel: operationModel.errorResponses) {
                        ObjectNode responseNode = JsonNodeFactory.instance.objectNode();
                        responseNode.put("description", StringUtils.upperCase(HttpStatus.getStatusText(responseModel.statusCode)));
                        responseNode.set("schema", computeResponseParameterData(((WebServiceParameterProvider)this.rtx
                                .getService(responseModel.id)).getBodyParameters(), responseModel.contentType, responseModel, definitionsNode));

                        responsesNode.set(Integer.toString(responseModel.statusCode), responseNode);
                        responsesNode.set(Integer.toString(responseModel.statusCode), responseNode);


                        ContentType producedContentType = responseModel.contentType;
                        if (ContentType.JSON==producedContentType) responseContentTypes.add("application/json");
                        else if (ContentType.XML==producedContentType) responseContentTypes.add("application/xml");

                    }

                    methodNode.set("responses", responsesNode);

                    // The collected media types are copied into the produces array once all
                    // responses have been seen.
                    for (String contentType: responseContentTypes) {
                        producedContentTypesNode.add(contentType);
                    }
                    methodNode.set("produces", producedContentTypesNode);


                    // The method key is the lowercase text of the request method, so a method
                    // whose text is "POST" is stored under "post".
                    operationNode.set(requestMethod.toString().toLowerCase(), methodNode);
                    operationsByPath.put(operationPath, operationNode);
                }

            }

            // The paths are only copied into the output here, after every port has had the chance
            // to add methods to a shared path.
            for (String path: operationsByPath.keySet()) {
                pathsNode.set(path, operationsByPath.get(path));
            }

            swagger.set("tags", tagsNode);
            swagger.set("paths", pathsNode);
            swagger.set("definitions", definitionsNode);
            return swagger;
        }
        catch (Exception e) {
            throw new WebException("Unable to compute REST Summary data", e);
        }
    }


    /**
     * Builds the "in: body" parameter for an operation, whose schema points at
     * "#/definitions/<operation id>". It also stores the matching schema under that id in the
     * definitions node.
     */
    private ObjectNode computeRequestParameterData(List<BodyParameter> parameters, ContentType contentType, WebServicesModel.OperationModel operationModel, ObjectNode definitionsNode) throws Exception {

        ObjectNode data = JsonNodeFactory.instance.objectNode();


        data.put("in", "body");
        data.put("name", operationModel.name + " body");
        data.put("required", true);

        // With exactly one body parameter, a maximum cardinality of 1 gives "object" and any other
        // value gives "array". Zero or several parameters always give "object".
        if (parameters.size()==1) {
            data.put("type", parameters.get(0).getMaxCard()==1?"object":"array");
        }
        else {
            data.put("type", "object");
        }


        ObjectNode schemaNode = JsonNodeFactory.instance.objectNode();
        schemaNode.put("$ref", "#/definitions/" + operationModel.id);
        // A single repeated parameter wraps the reference, giving
        // {"type":"array","items":{"$ref":"#/definitions/<id>"}}. Every other case keeps the bare
        // reference.
        if (parameters.size()==1 && parameters.get(0).getMaxCard()!=1) {
            ObjectNode itemsNode = schemaNode;
            schemaNode = JsonNodeFactory.instance.objectNode();
            schemaNode.put("type", "array");
            schemaNode.set("items", itemsNode);
        }

        data.set("schema", schemaNode);

        //create specific definition node
        Map<String, ObjectNode> parameterSchemas = Maps.newHashMap();
        // Each body parameter that has an XSD provider yields one stub schema, keyed by the
        // parameter's name. Parameters without a provider add nothing, and a repeated name keeps
        // only the last schema.
        for (BodyParameter bodyParameter: parameters) {
            XsdProvider xsdProvider = bodyParameter.getXsdProvider();
            if (xsdProvider!=null) {
                XmlSchemaObject xmlSchemaObj = xsdProvider.getXmlSchemaObjectProvider().
                        getXmlSchemaObject(bodyParameter.getXsdMapping());
                JsonStubGeneratorSwagger jsonStubGenerator;
                // An element schema object carries its own name. Anything else is treated as a
                // schema type and needs the parameter's QName to name the generated root.
                if (xmlSchemaObj instanceof XmlSchemaElement) {
                    jsonStubGenerator = new JsonStubGeneratorSwagger((XmlSchemaElement) xmlSchemaObj, xsdProvider.getXmlSchemas());

                } else  {
                    jsonStubGenerator = new JsonStubGeneratorSwagger(
                            bodyParameter.getQName(), (XmlSchemaType) xmlSchemaObj, xsdProvider.getXmlSchemas());
                }

                ObjectNode parameterNode = JsonNodeFactory.instance.objectNode();
                // The generator fills parameterNode with the schema derived from the XSD object.
                jsonStubGenerator.generate(new RandomValuesGenerator(), parameterNode);

                parameterSchemas.put(bodyParameter.getName(), parameterNode);


            }
        }

        // Exactly one schema is stored as the definition itself. Zero or several are wrapped, so
        // parameters "a" and "b" give {"type":"object","properties":{"a":…,"b":…}}, and zero give
        // an object with empty properties.
        if (parameterSchemas.size()==1) {
            definitionsNode.set(operationModel.id, parameterSchemas.get(parameterSchemas.keySet().iterator().next()));
        }
        else {
            ObjectNode definitionNode = JsonNodeFactory.instance.objectNode();
            ObjectNode propertiesNode = JsonNodeFactory.instance.objectNode();

            definitionNode.put("type", "object");
            for (String key: parameterSchemas.keySet()) {
                propertiesNode.set(key, parameterSchemas.get(key));
            }
            definitionNode.set("properties", propertiesNode);

            definitionsNode.set(operationModel.id, definitionNode);
        }

        return data;
    }


    /**
     * The response counterpart of the request helper. Here the reference is placed directly in the
     * returned node, which computeData uses as the response's schema. The generated schema is
     * stored under the response id.
     */
    private ObjectNode computeResponseParameterData(List<BodyParameter> parameters, ContentType contentType, WebServicesModel.ResponseModel responseModel, ObjectNode definitionsNode) throws Exception {

        ObjectNode data = JsonNodeFactory.instance.objectNode();


        data.put("in", "body");
        data.put("name", responseModel.name + " body");
        data.put("required", true);

        // Same cardinality rule as for requests. A single parameter with a maximum cardinality of
        // 1 references the definition directly; a single repeated parameter gets "array" with the
        // reference under items.
        if (parameters.size()==1) {
            data.put("type", parameters.get(0).getMaxCard()==1?"object":"array");
            if (parameters.get(0).getMaxCard()==1) {
                data.put("$ref", "#/definitions/" + responseModel.id);
            }
            else {
                ObjectNode itemsNode = JsonNodeFactory.instance.objectNode();
                itemsNode.put("$ref", "#/definitions/" + responseModel.id);
                data.set("items", itemsNode);
            }

        }
        else {
            // Zero or several parameters give an object that points at the combined definition
            // built below.
            data.put("type", "object");
            data.put("$ref", "#/definitions/" + responseModel.id);
        }

        //create specific definition node
        Map<String, ObjectNode> parameterSchemas = Maps.newHashMap();
        // Schema generation matches the request helper: one stub per body parameter that has an
        // XSD provider, keyed by the parameter's name.
        for (BodyParameter bodyParameter: parameters) {
            XsdProvider xsdProvider = bodyParameter.getXsdProvider();
            if (xsdProvider!=null) {
                XmlSchemaObject xmlSchemaObj = xsdProvider.getXmlSchemaObjectProvider().
                        getXmlSchemaObject(bodyParameter.getXsdMapping());
                JsonStubGeneratorSwagger jsonStubGenerator;
                if (xmlSchemaObj instanceof XmlSchemaElement) {
                    jsonStubGenerator = new JsonStubGeneratorSwagger((XmlSchemaElement) xmlSchemaObj, xsdProvider.getXmlSchemas());

                } else  {
                    jsonStubGenerator = new JsonStubGeneratorSwagger(
                        bodyParameter.getQName(), (XmlSchemaType) xmlSchemaObj, xsdProvider.getXmlSchemas());
                }

                ObjectNode parameterNode = JsonNodeFactory.instance.objectNode();
                jsonStubGenerator.generate(new RandomValuesGenerator(), parameterNode);

                parameterSchemas.put(bodyParameter.getName(), parameterNode);


            }
        }

        // One schema is stored as-is under the response id; otherwise the schemas are wrapped as
        // properties of an object. Because responses are keyed by id, a later response with the
        // same id replaces the stored definition.
        if (parameterSchemas.size()==1) {
            definitionsNode.set(responseModel.id, parameterSchemas.get(parameterSchemas.keySet().iterator().next()));
        }
        else {
            ObjectNode definitionNode = JsonNodeFactory.instance.objectNode();
            ObjectNode propertiesNode = JsonNodeFactory.instance.objectNode();

            definitionNode.put("type", "object");
            for (String key: parameterSchemas.keySet()) {
                propertiesNode.set(key, parameterSchemas.get(key));
            }
            definitionNode.set("properties", propertiesNode);

            definitionsNode.set(responseModel.id, definitionNode);
        }

        return data;
    }



}
