package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.rtx.xsd.XsdService;

import javax.xml.namespace.QName;

/**
 * A parameter of the body of a web-service message: an element of the body, described by an
 * element or a type of a schema of the module (WEB-INF/schemas).
 */
public class BodyParameter {

    /**
     * All state is final and set once by the constructor. The schema is only looked up in
     * getXsdProvider, never here.
     */
    private final String name;
    private final String namespaceURI;
    /**
     * -1 means unbounded. The constructor does not check the value.
     */
    private final int maxCard;
    private final String schemaId;
    private final String xsdMapping;
    private final XsdService xsdService;

    /**
     * Constructor.
     * @param name the name of the body element
     * @param namespaceURI the namespace of the body element, "" for none
     * @param maxCard the largest number of occurrences, -1 for many
     * @param schemaId the schema path under WEB-INF/schemas, or null when the parameter has none
     * @param xsdMapping the element or type of the schema that describes the parameter
     *            (see {@link XsdProvider.XmlSchemaObjectProvider})
     * @param xsdService the XSD service of the module
     */
    public BodyParameter(String name, String namespaceURI, int maxCard, String schemaId, String xsdMapping,
            XsdService xsdService) {
        this.name = name;
        this.namespaceURI = namespaceURI;
        this.maxCard = maxCard;
        this.schemaId = schemaId;
        this.xsdMapping = xsdMapping;
        this.xsdService = xsdService;
    }

    /**
     * Returns the name of the body element.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the qualified name of the body element.
     * @return the name in its namespace
     */
    public QName getQName() {
        // An empty namespaceURI gives an unqualified name. QName turns a null namespace into the
        // empty one and rejects a null name.
        return new QName(namespaceURI, name);
    }

    /**
     * Returns the largest number of occurrences.
     * @return 1 for a single element, -1 for many
     */
    public int getMaxCard() {
        return maxCard;
    }

    /**
     * Returns the schema path of the parameter.
     * @return the path under WEB-INF/schemas, or null
     */
    public String getSchemaId() {
        return schemaId;
    }

    /**
     * Returns the element or type of the schema that describes the parameter.
     * @return the mapping, or null
     */
    public String getXsdMapping() {
        return xsdMapping;
    }

    /**
     * Returns the provider of the schema of the parameter.
     * @return the provider, or null when the parameter has no schema
     * @throws RTXException if the schema cannot be read
     */
    public XsdProvider getXsdProvider() throws RTXException {
        // The check is on schemaId, not xsdMapping, so a parameter without a schema never reaches
        // the service. Nothing is kept here, so every call asks the service again.
        return schemaId == null ? null : xsdService.getXsdProviderById(schemaId);
    }
}
