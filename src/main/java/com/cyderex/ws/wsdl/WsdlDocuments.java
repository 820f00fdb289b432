/*
 * Substitutes `${NAME}` placeholders in place in a WSDL definition, in two passes that share one
 * substitutor. The first pass rewrites the location URIs of the SOAP 1.1 and SOAP 1.2 port
 * addresses. The second walks the DOM of each inline type schema and rewrites every attribute
 * value. Element text is never touched, and nothing is returned.
 */
package com.cyderex.ws.wsdl;

import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;

import org.apache.commons.lang.text.StrSubstitutor;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Works on WSDL definitions.
 */
public final class WsdlDocuments {

    private WsdlDocuments() {
    }

    /**
     * Replaces the variables <code>${NAME}</code> of the SOAP addresses of the ports and of the
     * attribute values of the type schemas by their values.
     * @param def the definition
     * @param variables the values by variable name; unknown variables stay as they are
     */
    public static void resolveVariables(Definition def, Map<String, String> variables) {
        // Built once from the map and reused for both passes, so addresses and schemas see the
        // same values.
        StrSubstitutor substitutor = new StrSubstitutor(variables);
        for (Object service : def.getServices().values()) {
            for (Object port : ((Service) service).getPorts().values()) {
                for (Object extension : ((Port) port).getExtensibilityElements()) {
                    // Extensibility elements other than the two SOAP address kinds are left as
                    // they are.
                    if (extension instanceof SOAPAddress) {
                        SOAPAddress address = (SOAPAddress) extension;
                        address.setLocationURI(substitutor.replace(address.getLocationURI()));
                    } else if (extension instanceof SOAP12Address) {
                        SOAP12Address address = (SOAP12Address) extension;
                        address.setLocationURI(substitutor.replace(address.getLocationURI()));
                    }
                }
            }
        }
        // A definition with no types section gives null here, so the schema pass is skipped.
        if (def.getTypes() != null) {
            for (Object extension : def.getTypes().getExtensibilityElements()) {
                if (extension instanceof Schema) {
                    resolve(((Schema) extension).getElement(), substitutor);
                }
            }
        }
    }

    private static void resolve(Node node, StrSubstitutor substitutor) {
        NamedNodeMap attributes = node.getAttributes();
        // The DOM gives null attributes for nodes that are not elements, such as text or comments,
        // and the loop then does nothing.
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            attribute.setValue(substitutor.replace(attribute.getValue()));
        }
        // Recurses into every child node, including text nodes, but only attributes are rewritten
        // at any depth.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            resolve(child, substitutor);
        }
    }
}
