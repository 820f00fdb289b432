/*
 * Builds a Swagger-style JSON description of the data services REST API and returns it from
 * computeData. For each class model the data services model exposes, computeData checks which of
 * read, create, update and delete are allowed, registers the matching schemas under definitions,
 * and has the create*Operation helpers add HTTP methods to a path map shared across the loop. List
 * and POST live at /data/<bean simple name>, while detail, PUT and DELETE live at that path plus
 * /{objectId}, so several helpers write into one path item. Schemas keep only the attributes and
 * outgoing roles some role may use for the operation, and any failure is rethrown as a
 * WebException.
 */
package com.cyderex.web.mvc.ws;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.ws.DataServicesModel;
import com.cyderex.rtx.ws.Operation;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.xsd.RandomValuesGenerator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Swagger generator for data services.
 */
public class DataServicesSwaggerGenerator extends AbstractSwaggerGenerator {

    /**
     * Object OID path.
     */
    private static final String OBJECT_ID_PATH = "/{objectId}";

    /**
     * Preferred status codes by HTTP method.
     */
    private static final Map<String, Integer> STATUS_CODES_BY_METHOD = Maps.newHashMap();
    static {
        // The pairs match the success codes the operation builders publish: 200 for both GET forms
        // and PUT, 201 for POST and 204 for DELETE.
        STATUS_CODES_BY_METHOD.put("GET", HttpServletResponse.SC_OK);
        STATUS_CODES_BY_METHOD.put("POST", HttpServletResponse.SC_CREATED);
        STATUS_CODES_BY_METHOD.put("PUT", HttpServletResponse.SC_OK);
        STATUS_CODES_BY_METHOD.put("DELETE", HttpServletResponse.SC_NO_CONTENT);
    }
    
    /**
     * Constructor.
     * @param valueGenerator The value generator.
     * @param request The Http servlet request.
     * @param rtx The current runtime context.
     * @throws WebException in case of errors.
     * @throws RTXException in case of errors.
     */
    public DataServicesSwaggerGenerator(RandomValuesGenerator valueGenerator, HttpServletRequest request, RTXManager rtx)
            throws WebException, RTXException {
        // The generator keeps no state of its own; the value generator, request and runtime
        // context are handed to the superclass, and this.rtx is later read by computeData.
        super(valueGenerator, request, rtx);
    }

    /* (non-Javadoc)
     * @see com.cyderex.web.mvc.ws.AbstractSwaggerGenerator#computeData()
     */
    @Override
    public Object computeData() throws WebException {
        try {
            // Both models are read once per call, so the generated document reflects the services
            // and domain model current at that moment.
            DataServicesModel dsModel = WSService.get(this.rtx).getDataServicesModel();
            DomainModel dm = this.rtx.getModelService().getDomainModel();
            ObjectNode swagger = JsonNodeFactory.instance.objectNode();
            // The root node is first filled by the inherited configureSwagger; the definitions,
            // paths and tags sections are attached only at the end, after the loop.
            configureSwagger(swagger);
            ArrayNode tagsNode = JsonNodeFactory.instance.arrayNode();
            ObjectNode pathsNode = JsonNodeFactory.instance.objectNode();
            ObjectNode definitionsNode = JsonNodeFactory.instance.objectNode();
            
            // This tag name must equal the string each operation builder puts in its own tags
            // array, or the operations would not group under the declared tag.
            ObjectNode dataServicesTagNode = JsonNodeFactory.instance.objectNode();
            dataServicesTagNode.put("name", "Data Services");
            dataServicesTagNode.put("description", "The list of data service operations");
            tagsNode.add(dataServicesTagNode);
            
            // Keyed by path string and shared by all operation builders, so a path item created by
            // one builder is found and extended by the next; the linked map keeps paths in
            // first-creation order for the output.
            Map<String, ObjectNode> operationsByPath = Maps.newLinkedHashMap();
            // Each class contributes at most two paths: the collection path and the {objectId}
            // path.
            for (DataServicesModel.ServiceClassModel serviceClassModel : dsModel.getServiceClassModels()) {
                // For each data service class model: read, create, update, delete.
                ClassModel classModel = serviceClassModel.classModel;
               
                // List and detail operations.
                if (serviceClassModel.isOperationAllowed(Operation.READ)) {
                    // Definition keys are the class id plus a suffix; the GET operations below
                    // refer to "<id>.GET" and "<id>.OBJECTIDS", so these two must be registered
                    // whenever those operations are added.
                    definitionsNode.set(classModel.getId() + ".GET", computeDataServiceSchema(classModel, dsModel, dm));
                    definitionsNode.set(classModel.getId() + ".OBJECTIDS", computeObjectOidsSchema(classModel));
                    // The list operation goes on the collection path and the detail operation on
                    // the {objectId} path; a later POST, PUT or DELETE joins the same path items.
                    createGetListOperation(classModel, operationsByPath);
                    createGetDetailOperation(classModel, operationsByPath);
                }
                // Create/New
                if (serviceClassModel.isOperationAllowed(Operation.CREATE)) {
                    // The request and response definitions are registered in the same branch as
                    // the POST operation that refers to them by key, so each "$ref" it writes
                    // resolves within the document.
                    registerOperationDefinitions(classModel, Operation.CREATE, definitionsNode, dsModel);
                    createPostOperation(classModel, operationsByPath);
                }
                
                // Update/Modify.
                if (serviceClassModel.isOperationAllowed(Operation.UPDATE)) {
                    // As for create, the UPDATE definitions are registered together with the PUT
                    // operation whose "$ref" values name them.
                    registerOperationDefinitions(classModel, Operation.UPDATE, definitionsNode, dsModel);
                    createPutOperation(classModel, operationsByPath);
                }
                
                // Delete.
                if (serviceClassModel.isOperationAllowed(Operation.DELETE)) {
                    // DELETE takes no body and returns no content, so no definitions are
                    // registered for it.
                    createDeleteOperation(classModel, operationsByPath);
                }    
            }
            // Copies the gathered path items into the paths node in map order; each value is
            // already complete with all its HTTP methods.
            for (Map.Entry<String, ObjectNode> entry : operationsByPath.entrySet()) {
                pathsNode.set(entry.getKey(), entry.getValue());
            }
            // Definitions, paths and tags are attached only after the loop, so a failure part-way
            // leaves no partial document returned.
            swagger.set("definitions", definitionsNode);
            swagger.set("paths", pathsNode);
            swagger.set("tags", tagsNode);
            return swagger;
        } catch (Exception e) {
            // Every exception from the loop, including RTXException and failures from the schema
            // helpers, is wrapped with this single message.
            throw new WebException("Unable to compute the data services data", e);
        }

    }
    
    /**
     * Creates the authorization parameter node.
     * @return the node.
     */
    private ObjectNode createAuthorizationNode() {
        // A new node is built on each call, so every operation owns its own Authorization
        // parameter and none share a JSON node.
        ObjectNode authorizationNode = JsonNodeFactory.instance.objectNode();
        authorizationNode.put("name", "Authorization");
        authorizationNode.put("in", "header");
        authorizationNode.put("description", "The authorization token generated by the authentication service.");
        authorizationNode.put("type", "string");
        authorizationNode.put("required", true);
        return authorizationNode;
    }

    /**
     * Creates the object identifier parameter node.
     * @param classModel The class model to create the path parameter for.
     * @param action The action to publish in the description item.
     * @return the node.
     * @throws Exception in case of errors.
     */
    private ObjectNode createObjectIdNode(ClassModel classModel, String action) throws Exception {
        // Used by the detail, PUT and DELETE operations; the action word fills the description,
        // for example "retrieve" gives "The identifier of the object to retrieve.".
        ObjectNode objectIdNode = JsonNodeFactory.instance.objectNode();
        objectIdNode.put("name", "objectId");
        objectIdNode.put("in", "path");
        // The type comes from the class's first key attribute only; a class whose key attribute
        // list is empty fails here, and computeData reports it as a WebException.
        objectIdNode.put("type", getJsonType(classModel.getKeyAttributes().get(0)));
        objectIdNode.put("description", String.format("The identifier of the object to %s.", action));
        objectIdNode.put("required", true);
        return objectIdNode;
    }


    /**
     * Creates the exchange node (both consumes and produces).
     * @return the node.
     */
    private ArrayNode createExchangeNode() {
        // Returns a new array each time, so a method's consumes and produces entries are separate
        // nodes.
        ArrayNode node = JsonNodeFactory.instance.arrayNode();
        node.add("application/json");
        return node;
    }
    
    /**
     * Adds the predefined response codes (400, 403, 500).
     * @param responsesNode The responses container node. 
     */
    private void addPredefinedResponses(ObjectNode responsesNode) {
        // Added after each operation's own responses; ObjectNode keeps insertion order, so these
        // print after the specific codes, in the order 500, 403, 400.
        ObjectNode internalServerErrorResponseNode = JsonNodeFactory.instance.objectNode();
        internalServerErrorResponseNode.put("description", "Internal Server Error");
        responsesNode.set("500", internalServerErrorResponseNode);
        
        ObjectNode forbiddenResponseNode = JsonNodeFactory.instance.objectNode();
        forbiddenResponseNode.put("description", "Invalid authorization token submitted");
        responsesNode.set("403", forbiddenResponseNode);
        
        ObjectNode badRequestResponseNode = JsonNodeFactory.instance.objectNode();
        badRequestResponseNode.put("description", "Bad Request");
        responsesNode.set("400", badRequestResponseNode);
    }
    
    /**
     * Registers the list of operation definitions that must be referenced by 
     * POST, PUT methods.
     * @param classModel The target class model.
     * @param operation The operation to compute the schema onto.
     * @param definitionsNode The node where to set the definitions (<code>classModel.getId()</code> acts as the key prefix). 
     * @param dsModel The data services model.
     * @throws Exception in case of errors.
     */
    private void registerOperationDefinitions(ClassModel classModel, Operation operation, ObjectNode definitionsNode, DataServicesModel dsModel) throws Exception {
        // Calculate additional info.
        DomainModel dm = classModel.getDomainModel();  

        // Set operation specific definition.
        definitionsNode.set(
                classModel.getId() + String.format(".%sREQUEST", operation), 
                computeDataServiceRequestSchema(classModel, operation, dsModel, dm));
        
        // Register the response schema for the operation.
        ObjectNode domainClassSchema = JsonNodeFactory.instance.objectNode();    
        // Response schemas carry a timestamp besides the class properties, written as an ISO
        // date-time string.
        ObjectNode timestampNode = JsonNodeFactory.instance.objectNode().put("type", "string").put("format", "date-time");
        // ObjectNode.set returns the node it was called on, so the timestamp is added into the
        // same properties map that computeDomainClassSchema built, and that map becomes the
        // schema's properties.
        domainClassSchema.set("properties", computeDomainClassSchema(classModel, operation, dsModel, dm).set("timestamp", timestampNode));
        // The key is the class id plus the operation's string form plus RESPONSE;
        // createPostOperation and createPutOperation build their "$ref" with the same format, so
        // the two must stay in step.
        definitionsNode.set(classModel.getId() + String.format(".%sRESPONSE", operation), domainClassSchema);
        
    }
    
    /**
     * Creates the HTTP get operation for data list.
     * @param classModel The target class model.
     * @param operationsByPath The operations by path map. 
     * @throws Exception in case of errors.
     */
    private void createGetListOperation(ClassModel classModel, Map<String, ObjectNode> operationsByPath) throws Exception {
      
        ObjectNode dataServiceRequestNode = JsonNodeFactory.instance.objectNode();
        dataServiceRequestNode.put("in", "body");
        dataServiceRequestNode.put("name", "body");    
        dataServiceRequestNode.put("required", true);    
        
        // Calculate the path item.
        String path = "/data/" + classModel.getBeanClass().getSimpleName();
        // If the path is already in the map, this method adds its "get" to the existing path item
        // instead of starting a new one, so methods from other builders on the same path are kept.
        ObjectNode operationNode = null;
        if (operationsByPath.containsKey(path)) {
            operationNode = operationsByPath.get(path);
        } else {
            operationNode = JsonNodeFactory.instance.objectNode();
        }
        
        // Calculate the method.
        ObjectNode methodNode = JsonNodeFactory.instance.objectNode();
        
        
        
        // Add generic tag.
        ArrayNode tagsArray = JsonNodeFactory.instance.arrayNode();
        tagsArray.add("Data Services");
        methodNode.set("tags", tagsArray);
        
        // Container for the responses.
        ObjectNode responsesNode = JsonNodeFactory.instance.objectNode(); 
        
        // Method parameters.
        ArrayNode parametersNode = JsonNodeFactory.instance.arrayNode();
        methodNode.set("parameters", parametersNode);
        // Authorization comes first, followed by optional header and query parameters that shape
        // the returned list.
        parametersNode.add(createAuthorizationNode());
        
        // x-props
        ObjectNode xPropsNode = JsonNodeFactory.instance.objectNode();
        // The X-Props header lets a caller choose which object properties the response carries; it
        // is not marked required.
        xPropsNode.put("name", "X-Props").put("in", "header").put("type", "string");
        xPropsNode.put("description", "The special request header allowing to specify the response objects' properties [optional].");
        parametersNode.add(xPropsNode);
        
        ObjectNode deltaNode = JsonNodeFactory.instance.objectNode();
        // Declared as a date-time string so the listing can be limited to objects created or
        // updated after that time.
        deltaNode.put("name", "delta").put("in", "query").put("type", "string").put("format", "date-time");
        deltaNode.put("description", "The timestamp parameter used to filter-out the class objects by created or updated time [optional].");
        parametersNode.add(deltaNode);
        
        ObjectNode sortNode = JsonNodeFactory.instance.objectNode();
        sortNode.put("name", "sort").put("in", "query").put("type", "string");
        sortNode.put("description", "The sorting criteria.");
        parametersNode.add(sortNode);
        
        ObjectNode pageNode = JsonNodeFactory.instance.objectNode();
        pageNode.put("name", "page").put("in", "query").put("type", "string");
        pageNode.put("description", "The result page to retrieve.");
        parametersNode.add(pageNode);
        
        ObjectNode pageSizeNode = JsonNodeFactory.instance.objectNode();
        pageSizeNode.put("name", "pageSize").put("in", "query").put("type", "string");
        pageSizeNode.put("description", "The count of results per page.");
        parametersNode.add(pageSizeNode);
        
        ObjectNode filterNode = JsonNodeFactory.instance.objectNode();
        // The filter is a plain string in the schema; its OData syntax is described but not
        // modelled.
        filterNode.put("name", "filter").put("in", "query").put("type", "string");
        filterNode.put("description", "The result filter query expressed in OData notation.");
        parametersNode.add(filterNode);
        
        // 200 response.
        ObjectNode okResponseNode = JsonNodeFactory.instance.objectNode();
        okResponseNode.put("description", "The list of the retrieved data.");
        ObjectNode responseSchemaNode = JsonNodeFactory.instance.objectNode();
        // Points at the "<id>.GET" definition, which wraps the data array together with
        // deletedObjectIds, timestamp and checksum.
        responseSchemaNode.put("type", "object").put("$ref", "#/definitions/" + classModel.getId() + ".GET");
        okResponseNode.set("schema", responseSchemaNode);
        responsesNode.set("200", okResponseNode);
        
        // Object ids response.
        ObjectNode objectIdsResponseNode = JsonNodeFactory.instance.objectNode();
        objectIdsResponseNode.put("description", "The list of the object identifiers.");
        ObjectNode objectIdsResponseSchemaNode = JsonNodeFactory.instance.objectNode();
        objectIdsResponseSchemaNode.put("type", "object");
        objectIdsResponseSchemaNode.put("$ref", "#/definitions/" + classModel.getId() + ".OBJECTIDS");        
        objectIdsResponseNode.set("schema", objectIdsResponseSchemaNode);
        // A second success shape needs its own key, because setting "200" again on the same node
        // would replace the first entry.
        responsesNode.set("200 (Object Ids)", objectIdsResponseNode);
     
        
        methodNode.set("produces", createExchangeNode());
        
        // Add predefind responses
        addPredefinedResponses(responsesNode);

        // Set method.
        methodNode.set("responses", responsesNode);
        // Setting "get" replaces any earlier "get" on this path item, so two class models whose
        // bean classes share a simple name end with only the later one's list operation.
        operationNode.set("get", methodNode);
        
        
        
        // Putting an existing key again leaves its place in the linked map unchanged, so path
        // order still follows first creation.
        operationsByPath.put(path, operationNode);
        
    }

    /**
     * Creates the HTTP get operation for object detail.
     * @param classModel The target class model.
     * @param operationsByPath The operations by path map. 
     * @throws Exception in case of errors.
     */
    private void createGetDetailOperation(ClassModel classModel, Map<String, ObjectNode> operationsByPath) throws Exception {
      
        ObjectNode dataServiceRequestNode = JsonNodeFactory.instance.objectNode();
        dataServiceRequestNode.put("in", "body");
        dataServiceRequestNode.put("name", "body");    
        dataServiceRequestNode.put("required", true);    
        
        // Calculate the path item.
        String path = "/data/" + classModel.getBeanClass().getSimpleName() + OBJECT_ID_PATH;
        // The {objectId} path item may already exist from a PUT or DELETE builder, or be created
        // here and extended by them afterwards.
        ObjectNode operationNode = null;
        if (operationsByPath.containsKey(path)) {
            operationNode = operationsByPath.get(path);
        } else {
            operationNode = JsonNodeFactory.instance.objectNode();
        }
        
        // Calculate the method.
        ObjectNode methodNode = JsonNodeFactory.instance.objectNode();
        
        // Add generic tag.
        ArrayNode tagsArray = JsonNodeFactory.instance.arrayNode();
        tagsArray.add("Data Services");
        methodNode.set("tags", tagsArray);
        
        // Container for the responses.
        ObjectNode responsesNode = JsonNodeFactory.instance.objectNode(); 
        
        // Method parameters.
        ArrayNode parametersNode = JsonNodeFactory.instance.arrayNode();
        methodNode.set("parameters", parametersNode);
        parametersNode.add(createAuthorizationNode());
        // Unlike the list operation, detail takes the object identifier as a required path
        // parameter.
        parametersNode.add(createObjectIdNode(classModel, "retrieve"));
        
        // 200 response.
        ObjectNode okResponseNode = JsonNodeFactory.instance.objectNode();
        okResponseNode.put("description", "The retrieved object data.");
        ObjectNode responseSchemaNode = JsonNodeFactory.instance.objectNode();
        responseSchemaNode.put("type", "object").put("$ref", "#/definitions/" + classModel.getId() + ".GET");
        okResponseNode.set("schema", responseSchemaNode);
        responsesNode.set("200", okResponseNode);
        
        // 404.
        ObjectNode notFoundResponseNode = JsonNodeFactory.instance.objectNode();
        notFoundResponseNode.put("description", "The object to retrieve has not been found.");
        // Detail, PUT and DELETE each declare 404 for a missing identifier; the list operation has
        // no 404.
        responsesNode.set("404", notFoundResponseNode);

        
        methodNode.set("produces", createExchangeNode());
        
        // Add predefind responses
        addPredefinedResponses(responsesNode);

        // Set method.
        methodNode.set("responses", responsesNode);
        operationNode.set("get", methodNode);
        
        operationsByPath.put(path, operationNode);
        
    }

    /**
     * Creates the HTTP post (create) operation.
     * @param classModel The target class model.
     * @param operationsByPath The operations by path map. 
     * @throws Exception in case of errors.
     */
    private void createPostOperation(ClassModel classModel, Map<String, ObjectNode> operationsByPath) throws Exception {
      
        ObjectNode dataServiceRequestNode = JsonNodeFactory.instance.objectNode();
        dataServiceRequestNode.put("in", "body");
        dataServiceRequestNode.put("name", "body");    
        dataServiceRequestNode.put("required", true);    
        
        // Calculate the path item.
        String path = "/data/" + classModel.getBeanClass().getSimpleName();
        ObjectNode operationNode = null;
        if (operationsByPath.containsKey(path)) {
            // POST shares the collection path item with the list GET when READ is also allowed;
            // otherwise it starts the item itself.
            operationNode = operationsByPath.get(path);
        } else {
            operationNode = JsonNodeFactory.instance.objectNode();
        }
        
        // Calculate the method.
        ObjectNode methodNode = JsonNodeFactory.instance.objectNode();
        
        // Add generic tag.
        ArrayNode tagsArray = JsonNodeFactory.instance.arrayNode();
        tagsArray.add("Data Services");
        methodNode.set("tags", tagsArray);
        
        // Container for the responses.
        ObjectNode responsesNode = JsonNodeFactory.instance.objectNode(); 
        
        // Method parameters.
        ArrayNode parametersNode = JsonNodeFactory.instance.arrayNode();
        methodNode.set("parameters", parametersNode);
        parametersNode.add(createAuthorizationNode());
        
        ObjectNode dsRequestSchemaNode = JsonNodeFactory.instance.objectNode();
        dataServiceRequestNode.put("description", "The data of the object to create.");
        // The key must match the one registerOperationDefinitions built for CREATE, which
        // computeData registers before calling this method.
        dsRequestSchemaNode.put("$ref", "#/definitions/" +  classModel.getId() + String.format(".%sREQUEST", Operation.CREATE));
        dataServiceRequestNode.set("schema", dsRequestSchemaNode);
        parametersNode.add(dataServiceRequestNode);
        
        
        // 201 response.
        ObjectNode successResponseNode = JsonNodeFactory.instance.objectNode();
        successResponseNode.put("description", "The created object data.");
        ObjectNode responseSchemaNode = JsonNodeFactory.instance.objectNode();
        responseSchemaNode.put("type", "object");
        responseSchemaNode.put("$ref", "#/definitions/" +  classModel.getId() + String.format(".%sRESPONSE", Operation.CREATE));        
        successResponseNode.set("schema", responseSchemaNode);
        // Create answers 201 with the created object's properties plus timestamp, described by the
        // CREATE response definition.
        responsesNode.set("201", successResponseNode);
        
        // POST both accepts and returns JSON, while the GET operations declare only produces.
        methodNode.set("consumes", createExchangeNode());
        methodNode.set("produces", createExchangeNode());
        
        // Add predefind responses
        addPredefinedResponses(responsesNode);

        // Set method.
        methodNode.set("responses", responsesNode);
        operationNode.set("post", methodNode);
        
        operationsByPath.put(path, operationNode);
        
    }

    /**
     * Creates the HTTP put (update) operation.
     * @param classModel The target class model.
     * @param operationsByPath The operations by path map. 
     * @throws Exception in case of errors.
     */
    private void createPutOperation(ClassModel classModel, Map<String, ObjectNode> operationsByPath) throws Exception {
      
        ObjectNode dataServiceRequestNode = JsonNodeFactory.instance.objectNode();
        dataServiceRequestNode.put("in", "body");
        dataServiceRequestNode.put("name", "body");    
        dataServiceRequestNode.put("required", true);    
        
        // Calculate the path item.
        String path = "/data/" + classModel.getBeanClass().getSimpleName() + OBJECT_ID_PATH;
        ObjectNode operationNode = null;
        if (operationsByPath.containsKey(path)) {
            operationNode = operationsByPath.get(path);
        } else {
            // A fresh path item is created only when neither detail GET nor DELETE has yet added a
            // method to this {objectId} path.
            operationNode = JsonNodeFactory.instance.objectNode();
        }
        
        // Calculate the method.
        ObjectNode methodNode = JsonNodeFactory.instance.objectNode();
        
        // Add generic tag.
        ArrayNode tagsArray = JsonNodeFactory.instance.arrayNode();
        tagsArray.add("Data Services");
        methodNode.set("tags", tagsArray);
        
        // Container for the responses.
        ObjectNode responsesNode = JsonNodeFactory.instance.objectNode(); 
        
        // Method parameters.
        ArrayNode parametersNode = JsonNodeFactory.instance.arrayNode();
        methodNode.set("parameters", parametersNode);
        parametersNode.add(createAuthorizationNode());
        // The identifier travels in the path and the new values in the body, so PUT lists both
        // parameters after Authorization.
        parametersNode.add(createObjectIdNode(classModel, "update"));
        
        
        ObjectNode dsRequestSchemaNode = JsonNodeFactory.instance.objectNode();
        dataServiceRequestNode.put("description", "The data of the object to update.");
        // Must match the UPDATE request key registered in computeData's update branch.
        dsRequestSchemaNode.put("$ref", "#/definitions/" +  classModel.getId() + String.format(".%sREQUEST", Operation.UPDATE));
        dataServiceRequestNode.set("schema", dsRequestSchemaNode);
        parametersNode.add(dataServiceRequestNode);
        
        
        // 200 response.
        ObjectNode successResponseNode = JsonNodeFactory.instance.objectNode();
        successResponseNode.put("description", "The updated object data.");
        ObjectNode responseSchemaNode = JsonNodeFactory.instance.objectNode();
        responseSchemaNode.put("type", "object");
        responseSchemaNode.put("$ref", "#/definitions/" +  classModel.getId() + String.format(".%sRESPONSE", Operation.UPDATE));        
        successResponseNode.set("schema", responseSchemaNode);
        // Update answers 200 with the UPDATE response definition: the readable properties for that
        // operation plus timestamp.
        responsesNode.set("200", successResponseNode);
        
        // 404.
        ObjectNode notFoundResponseNode = JsonNodeFactory.instance.objectNode();
        notFoundResponseNode.put("description", "The object to update has not been found.");
        responsesNode.set("404", notFoundResponseNode);
        
        methodNode.set("consumes", createExchangeNode());
        methodNode.set("produces", createExchangeNode());
        
        // Add predefind responses
        addPredefinedResponses(responsesNode);

        // Set method.
        methodNode.set("responses", responsesNode);
        // Setting "put" leaves the path item's "get" and "delete" entries untouched.
        operationNode.set("put", methodNode);
        
        operationsByPath.put(path, operationNode);
        
    }
    
    /**
     * Creates the HTTP delete operation.
     * @param classModel The target class model.
     * @param operationsByPath The operations by path map. 
     * @throws Exception in case of errors.
     */
    private void createDeleteOperation(ClassModel classModel, Map<String, ObjectNode> operationsByPath) throws Exception {
      
        ObjectNode dataServiceRequestNode = JsonNodeFactory.instance.objectNode();
        dataServiceRequestNode.put("in", "body");
        dataServiceRequestNode.put("name", "body");    
        dataServiceRequestNode.put("required", true);    
        
        // Calculate the path item.
        String path = "/data/" + classModel.getBeanClass().getSimpleName() + OBJECT_ID_PATH;
        ObjectNode operationNode = null;
        // DELETE joins detail GET and PUT on the same {objectId} path item whenever they are also
        // allowed.
        if (operationsByPath.containsKey(path)) {
            operationNode = operationsByPath.get(path);
        } else {
            operationNode = JsonNodeFactory.instance.objectNode();
        }
        
        // Calculate the method.
        ObjectNode methodNode = JsonNodeFactory.instance.objectNode();
        
        // Add generic tag.
        ArrayNode tagsArray = JsonNodeFactory.instance.arrayNode();
        tagsArray.add("Data Services");
        methodNode.set("tags", tagsArray);
        
        // Container for the responses.
        ObjectNode responsesNode = JsonNodeFactory.instance.objectNode(); 
        
        // Method parameters.
        ArrayNode parametersNode = JsonNodeFactory.instance.arrayNode();
        methodNode.set("parameters", parametersNode);
        parametersNode.add(createAuthorizationNode());
        // DELETE needs only the token and the identifier; no body parameter is added to its list.
        parametersNode.add(createObjectIdNode(classModel, "delete"));
        
        // 204 response.
        ObjectNode successResponseNode = JsonNodeFactory.instance.objectNode();
        successResponseNode.put("description", "The object has been deleted.");
        // The 204 entry carries no schema since the response has no body.
        responsesNode.set("204", successResponseNode);
        
        // 404.
        ObjectNode notFoundResponseNode = JsonNodeFactory.instance.objectNode();
        notFoundResponseNode.put("description", "The object to delete has not been found.");
        responsesNode.set("404", notFoundResponseNode);
        
        // Add predefind responses
        addPredefinedResponses(responsesNode);

        // Set method.
        methodNode.set("responses", responsesNode);
        // Setting "delete" completes the {objectId} path item alongside any "get" and "put"
        // already on it.
        operationNode.set("delete", methodNode);
        
        operationsByPath.put(path, operationNode);
        
    }

    /**
     * Computes the DataServices schema.
     * @param classModel The current class model
     * @param dsModel The data service model.
     * @param dm The domain model.
     * @return The dataServices schema root node.
     * @throws Exception in case of errors.
     */
    private ObjectNode computeDataServiceSchema(ClassModel classModel, DataServicesModel dsModel, DomainModel dm) throws Exception {
        // Describes the list response: a data array of objects with the READ properties, the
        // identifiers of deleted objects, a timestamp and a checksum.
        ObjectNode dataServiceSchema =  JsonNodeFactory.instance.objectNode();

        dataServiceSchema.put("type", "object");
        ObjectNode propertiesNode = JsonNodeFactory.instance.objectNode();
        
        // data.
        ObjectNode dataNode = JsonNodeFactory.instance.objectNode();
        dataNode.put("type", "array");
        ObjectNode dataItems = JsonNodeFactory.instance.objectNode();
        dataItems.put("type", "object");
        
        // Resolve data properties.
        dataItems.set("properties", computeDomainClassSchema(classModel, Operation.READ, dsModel, dm));
        
        // Each array item is an object whose properties are the attributes and roles some role may
        // read.
        dataNode.set("items", dataItems);
        propertiesNode.set("data", dataNode);
        
        ObjectNode deletedObjectIdsNode = JsonNodeFactory.instance.objectNode();
        deletedObjectIdsNode.put("type", "array");
        ObjectNode deletedObjectIdsItemsNode = JsonNodeFactory.instance.objectNode();
        // Deleted objects are reported only by identifier, typed like the class's first key
        // attribute.
        deletedObjectIdsItemsNode.put("type", getJsonType(classModel.getKeyAttributes().get(0)));

        deletedObjectIdsNode.set("items", deletedObjectIdsItemsNode);
        propertiesNode.set("deletedObjectIds", deletedObjectIdsNode);
        
        ObjectNode timestampNode = JsonNodeFactory.instance.objectNode();
        timestampNode.put("type", "string");
        timestampNode.put("format", "date-time");
        propertiesNode.set("timestamp", timestampNode);
        
        ObjectNode checksumNode = JsonNodeFactory.instance.objectNode();
        // The checksum is typed integer with no format, so no integer width is specified.
        checksumNode.put("type", "integer");     
        propertiesNode.set("checksum", checksumNode);
        
        dataServiceSchema.set("properties", propertiesNode);
        
        return dataServiceSchema;
    }

    /**
     * Computes the schema by property for the target class model object.
     * @param classModel The target class model object.
     * @param operation The operation to retrieve the attributes/roles.
     * @param dsModel The data services model.
     * @param dm The domain model.
     * @return the object node.
     * @throws Exception in case of errors.
     */
    private ObjectNode computeDomainClassSchema(ClassModel classModel, Operation operation, DataServicesModel dsModel, DomainModel dm) throws Exception {
        // Properties are keyed by property name; an attribute and a role with the same name would
        // leave only the role, since set replaces the earlier entry.
        ObjectNode classPropertiesNode = JsonNodeFactory.instance.objectNode();
        // Properties.
        for (AttributeModel attributeModel : classModel.getAttributes()) {
            // An attribute is listed when the data services model allows the operation for at
            // least one role; otherwise it is left out of the schema.
            if (!dsModel.isOperationAllowedForAnyRole(classModel, attributeModel, operation)) {
                continue;
            }
            ObjectNode propertyNode = JsonNodeFactory.instance.objectNode();            
            propertyNode.put("type", getJsonType(attributeModel));
            classPropertiesNode.set(attributeModel.getPropertyName(), propertyNode);
        }
        
        // Outgoing roles.            
        for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
            if (!dsModel.isOperationAllowedForAnyRole(classModel, roleModel, operation)) {
                continue;
            }
            ObjectNode propertyNode = JsonNodeFactory.instance.objectNode();
            // A to-one role is shown as a single target key value; any other maximum cardinality
            // becomes an array of target keys, so related objects appear by identifier, not
            // nested.
            if (Cardinality.SINGLE == roleModel.getMaxCard()) {
                propertyNode.put("type", getJsonType(roleModel.getTargetClassModel().getKeyAttributes().get(0)));
                classPropertiesNode.set(roleModel.getPropertyName(), propertyNode);
            } else {
                // For example, a to-many role to a class with a string key gives
                // {"type":"array","items":{"type":"string"}}.
                propertyNode.put("type", "array");
                
                ObjectNode roleItemsNode = JsonNodeFactory.instance.objectNode();
                roleItemsNode.put("type", getJsonType(roleModel.getTargetClassModel().getKeyAttributes().get(0)));
                propertyNode.set("items", roleItemsNode);
                classPropertiesNode.set(roleModel.getPropertyName(), propertyNode);
            }
        }     
        // The returned node is a properties map, not a full schema; callers wrap it in an object
        // schema or add to it, as registerOperationDefinitions does with timestamp.
        return  classPropertiesNode;   
    }
    

    /**
     * Computes the DataServices request schema, differentiating by create, update,
     * attributes and roles.
     * @param classModel The current class model
     * @param operation The current operation.
     * @param dsModel The data service model.
     * @param dm The domain model.
     * @return The dataServices request schema root node.
     * @throws Exception in case of errors.
     */
    private ObjectNode computeDataServiceRequestSchema(ClassModel classModel, Operation operation, DataServicesModel dsModel, DomainModel dm) throws Exception {
        ObjectNode dataServiceRequestSchemaNode = JsonNodeFactory.instance.objectNode();
        // Request schemas are built per operation, so the CREATE and UPDATE bodies can differ in
        // which fields they admit.
        dataServiceRequestSchemaNode.put("type", "object");     
        ObjectNode propertiesNode = JsonNodeFactory.instance.objectNode();
        
        // Attributes.
        for (AttributeModel attributeModel : classModel.getAttributes()) {
            // The same per-operation filter as the response schema runs first, so a field must
            // pass it and also the server-managed check below.
            if (!dsModel.isOperationAllowedForAnyRole(classModel, attributeModel, operation)) {
                continue;
            }
            
            // Key attributes, create and update timestamps and derived or complex-derived
            // attributes are left out because a client does not supply them in a request body.
            if (attributeModel.isKey() || 
                    "createTimestamp".equals(attributeModel.getSpecialId()) ||    
                    "updateTimestamp".equals(attributeModel.getSpecialId()) ||    
                    attributeModel.isDerived() || 
                    attributeModel.isComplexDerived()) {
                continue;
            }

            ObjectNode propertyNode = JsonNodeFactory.instance.objectNode();            
            propertyNode.put("type", getJsonType(attributeModel));
            propertiesNode.set(attributeModel.getPropertyName(), propertyNode);
        }
        
        // Outgoing roles.            
        for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
            if (!dsModel.isOperationAllowedForAnyRole(classModel, roleModel, operation)) {
                continue;
            }
            ObjectNode propertyNode = JsonNodeFactory.instance.objectNode();
            // Unlike responses, a role in a request is an object holding "added" and "removed"
            // arrays of target keys, whatever the role's cardinality.
            propertyNode.put("type", "object");
            ObjectNode rolePropertiesNode = JsonNodeFactory.instance.objectNode();
            
            ObjectNode arrayPropertyNode = JsonNodeFactory.instance.objectNode();
            ObjectNode roleNode = JsonNodeFactory.instance.objectNode();
            roleNode.put("type", "array");

            arrayPropertyNode.put("type", getJsonType(roleModel.getTargetClassModel().getKeyAttributes().get(0)));
            roleNode.set("items", arrayPropertyNode);
            rolePropertiesNode.set("added", roleNode);
            // Both keys hold the same node instance; a change made to one after this point also
            // shows under the other.
            rolePropertiesNode.set("removed", roleNode);
            propertyNode.set("properties", rolePropertiesNode);
            propertiesNode.set(roleModel.getPropertyName(), propertyNode);
        }     
        // The property map is wrapped in an object schema; no "required" list is produced, so
        // every field is optional in the published body.
        dataServiceRequestSchemaNode.set("properties", propertiesNode);
        return  dataServiceRequestSchemaNode;
    }

    /**
     * Computes the DataServices Object Ids schema.
     * @param classModel The current class model
     * @return The dataServices objects Oids request schema root node.
     * @throws Exception in case of errors.
     */
    private ObjectNode computeObjectOidsSchema(ClassModel classModel) throws Exception {
        // Describes the identifiers-only list response: a data array of key values and a
        // timestamp.
        ObjectNode dataServiceRequestSchemaNode = JsonNodeFactory.instance.objectNode();
        dataServiceRequestSchemaNode.put("type", "object");    
        
        ObjectNode propertiesNode = JsonNodeFactory.instance.objectNode();
        ObjectNode dataNode = JsonNodeFactory.instance.objectNode();
        ObjectNode dataItemsNode = JsonNodeFactory.instance.objectNode();

        // data
        
        dataNode.put("type", "array");
        // Identifier items follow the type of the class's first key attribute, as in the other
        // identifier schemas.
        dataItemsNode.put("type", getJsonType(classModel.getKeyAttributes().get(0)));
        dataNode.set("items", dataItemsNode);
        
        // timestamp
        ObjectNode timestampNode = JsonNodeFactory.instance.objectNode();
        timestampNode.put("type", "string");
        timestampNode.put("format", "date-time");
        // The timestamp is inserted before data, so it prints first in this schema's properties.
        propertiesNode.set("timestamp", timestampNode);
        
        // Set objects.
        propertiesNode.set("data", dataNode);
        dataServiceRequestSchemaNode.set("properties", propertiesNode);
        return  dataServiceRequestSchemaNode;
    }
}
