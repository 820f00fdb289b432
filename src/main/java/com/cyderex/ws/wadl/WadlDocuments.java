package com.cyderex.ws.wadl;

import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Works on WADL documents.
 */
public final class WadlDocuments {

    private WadlDocuments() {
    }

    /**
     * Replaces the variables <code>${NAME}</code> of the attribute values of a document by their values.
     * @param wadl the document
     * @param variables the values by variable name; unknown variables stay as they are
     */
    public static void resolveVariables(Document wadl, Map<String, String> variables) {
        // One substitutor serves the whole tree. Only attribute values change; element text keeps
        // its ${NAME} references.
        resolve(wadl.getRootElement(), new StrSubstitutor(variables));
    }

    private static void resolve(Element element, StrSubstitutor substitutor) {
        // Attributes are replaced before the children are visited, element by element, depth
        // first.
        for (Object attribute : element.attributes()) {
            ((Attribute) attribute).setValue(substitutor.replace(((Attribute) attribute).getValue()));
        }
        for (Object child : element.elements()) {
            resolve((Element) child, substitutor);
        }
    }
}
