package com.cyderex.rtx.xsd;

import com.cyderex.rtx.RTXException;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaObject;

/**
 * A schema of the module, read as the XML Schema objects that describe web-service messages.
 */
public interface XsdProvider {

    /**
     * Returns the target namespace of the schema.
     * @return the namespace URI, "" for none
     */
    String getTargetNamespace();

    /**
     * Returns the finder of the elements and types of the schema.
     * @return the finder
     * @throws RTXException if the schema cannot be read
     */
    XmlSchemaObjectProvider getXmlSchemaObjectProvider() throws RTXException;

    /**
     * Returns the schemas that the schema is read with: itself, the schemas it includes or
     * imports, and the built-in XSD types.
     * @return the schema collection
     * @throws RTXException if the schema cannot be read
     */
    XmlSchemaCollection getXmlSchemas() throws RTXException;

    /**
     * Finds an element or a type of a schema by an XSD mapping: a name, qualified as
     * <code>{namespace}name</code> or else in the schema's target namespace; a global element of
     * that name, else a type of that name (built-in XSD types included).
     */
    interface XmlSchemaObjectProvider {

        /**
         * Finds an element or a type.
         * @param xsdMapping the mapping
         * @return the element or type, or null when the schemas have none of that name
         */
        XmlSchemaObject getXmlSchemaObject(String xsdMapping);
    }
}
