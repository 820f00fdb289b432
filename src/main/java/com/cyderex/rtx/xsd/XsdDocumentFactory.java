package com.cyderex.rtx.xsd;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.ws.UserServicesModel;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.xsd.XsdBaseType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Builds the schemas of the JSON documents of the data, user and file services: unqualified
 * elements whose children are the properties of the documents.
 */
public class XsdDocumentFactory {

    /**
     * Types are written as this prefix plus ":" plus the type, so the prefix must stay the one
     * declared on the schema element.
     */
    private static final Namespace XSD = Namespace.get("xsd", "http://www.w3.org/2001/XMLSchema");
    /**
     * Attribute ids, not property names: the credentials and tokens of the user class are never
     * part of the "data" of a request.
     */
    private static final Set<String> USER_SERVICE_ATTRIBUTES = new HashSet<String>(Arrays.asList(
            "userName", "password", "secretKey", "token", "tokenExpirationDate", "userOID"));

    /**
     * Constructor.
     * @param xsdService the XSD service of the module (the documents are built from the model alone)
     */
    public XsdDocumentFactory(XsdService xsdService) {
    }

    /**
     * Builds the schema of the objects of a domain class, as the data services read and write them.
     * @param id the name of the element
     * @param classModel the class
     * @param rtx the runtime manager
     * @return the schema document
     */
    public Document createXsdDocument(String id, ClassModel classModel, RTXManager rtx) {
        // One global element, named by id, whose sequence lists the properties.
        Document doc = newSchema();
        Element sequence = addComplexElement(doc.getRootElement(), id);
        for (AttributeModel attribute : classModel.getAttributes()) {
            addElement(sequence, attribute.getPropertyName(), type(attribute), false);
        }
        for (AssociationRoleModel role : classModel.getOutgoingRoles()) {
            // An association is written as the value of the target class's first key attribute,
            // repeated when its maximum cardinality is not SINGLE. The target class needs at least
            // one key attribute.
            addElement(sequence, role.getPropertyName(), type(role.getTargetClassModel().getKeyAttributes().get(0)),
                    role.getMaxCard() != Cardinality.SINGLE);
        }
        return doc;
    }

    /**
     * Builds the schema of a request or response of the user services.
     * @param id the name of the user class
     * @param classModel the user class
     * @param resultType LoginRequest, LoginResponse, RegistrationRequest, RegistrationResponse,
     *            UpdateRequest or UpdateResponse: the name of the element
     * @param rtx the runtime manager
     * @return the schema document
     * @throws RTXException if the model is not available
     */
    public Document createUserServicesXsdDocument(String id, ClassModel classModel, String resultType, RTXManager rtx)
            throws RTXException {
        Document doc = newSchema();
        // With no user services model, every attribute is included.
        UserServicesModel usModel = WSService.get(rtx).getUserServicesModel();
        Element sequence = addComplexElement(doc.getRootElement(), resultType);
        // Requests carry credentials, then "device" for a login or "data" for a registration or
        // update; responses carry the readable attributes.
        if (resultType.endsWith("Request")) {
            if ("UpdateRequest".equals(resultType)) {
                addElement(sequence, "oldPassword", XsdBaseType.STRING, false);
                addElement(sequence, "newPassword", XsdBaseType.STRING, false);
            } else {
                addElement(sequence, "username", XsdBaseType.STRING, false);
                addElement(sequence, "password", XsdBaseType.STRING, false);
            }
            if ("LoginRequest".equals(resultType)) {
                Element device = addComplexElement(sequence, "device");
                for (String name : new String[] {"deviceId", "notificationDeviceId", "model", "platform",
                        "platformVersion", "browser"}) {
                    addElement(device, name, XsdBaseType.STRING, false);
                }
            } else {
                Element data = addComplexElement(sequence, "data");
                for (AttributeModel attribute : classModel.getAttributes()) {
                    // Only writable attributes that are not credentials or tokens.
                    if (!USER_SERVICE_ATTRIBUTES.contains(attribute.getId())
                            && (usModel == null || usModel.isWriteAllowed(attribute))) {
                        addElement(data, attribute.getPropertyName(), type(attribute), false);
                    }
                }
            }
        } else {
            for (AttributeModel attribute : classModel.getAttributes()) {
                if (usModel == null || usModel.isReadAllowed(attribute)) {
                    addElement(sequence, attribute.getPropertyName(), type(attribute), false);
                }
            }
            if ("LoginResponse".equals(resultType)) {
                addElement(sequence, "token", XsdBaseType.STRING, false);
                // Repeated: one element per role.
                addElement(sequence, "roles", XsdBaseType.STRING, true);
            }
        }
        return doc;
    }

    /**
     * Builds the schema of the answer of a file upload.
     * @param id the name of the element
     * @param rtx the runtime manager
     * @return the schema document
     */
    public Document createFileServiceXsdDocument(String id, RTXManager rtx) {
        Document doc = newSchema();
        addElement(addComplexElement(doc.getRootElement(), id), "fileId", XsdBaseType.STRING, false);
        return doc;
    }

    private static Document newSchema() {
        Document doc = DocumentFactory.getInstance().createDocument();
        // Unqualified local elements and no target namespace: every element of the document is in
        // no namespace.
        doc.addElement(QName.get("schema", XSD)).addAttribute("elementFormDefault", "unqualified");
        return doc;
    }

    private static Element addComplexElement(Element parent, String name) {
        Element element = parent.addElement(QName.get("element", XSD)).addAttribute("name", name);
        // Only nested complex elements get minOccurs, which a global declaration directly under
        // schema cannot carry.
        if (!"schema".equals(parent.getName())) {
            element.addAttribute("minOccurs", "0");
        }
        // Returns the sequence, not the element, so callers add the children directly.
        return element.addElement(QName.get("complexType", XSD)).addElement(QName.get("sequence", XSD));
    }

    private static void addElement(Element sequence, String name, XsdBaseType type, boolean many) {
        // Every property is optional.
        Element element = sequence.addElement(QName.get("element", XSD)).addAttribute("name", name)
                .addAttribute("type", XSD.getPrefix() + ":" + type).addAttribute("minOccurs", "0");
        if (many) {
            element.addAttribute("maxOccurs", "unbounded");
        }
    }

    private static XsdBaseType type(AttributeModel attribute) {
        // BLOBs are described as URIs instead of the mapping of their type.
        return "blob".equals(attribute.getType().typeName) ? XsdBaseType.ANYURI
                : XsdBaseType.getByWebMlType(attribute.getType().typeName);
    }
}
