/*
 * Holds one module schema document and compiles it at most once into a cached XmlSchemaCollection,
 * on the first successful call to getXmlSchemas. Relative include and import locations are
 * resolved against the including schema's path and read as app resources under WEB-INF/schemas.
 * The object provider looks mapping names up in that collection, so its first use triggers the
 * compile.
 */
package com.cyderex.rtx.xsd;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.namespace.QName;

import org.apache.commons.io.FilenameUtils;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.resolver.DefaultURIResolver;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.dom4j.Document;
import org.xml.sax.InputSource;

/**
 * A schema file of the module (WEB-INF/schemas/&lt;id&gt;), held as a document. Its includes and
 * imports with relative locations are read from WEB-INF/schemas too.
 */
public class DocumentBasedXsdProvider implements XsdProvider {

    private static final String SCHEMAS_PATH = "WEB-INF/schemas";

    private final String id;
    private final Document xsdDocument;
    private final RTXManager rtx;
    /**
     * Stays null until a read succeeds, so a failed read is tried again on the next call.
     */
    private XmlSchemaCollection xmlSchemas;

    /**
     * Constructor.
     * @param id the path of the schema under WEB-INF/schemas
     * @param xsdDocument the schema document
     * @param rtx the runtime manager
     */
    public DocumentBasedXsdProvider(String id, Document xsdDocument, RTXManager rtx) {
        this.id = id;
        this.xsdDocument = xsdDocument;
        this.rtx = rtx;
    }

    /**
     * Returns the schema document.
     * @return the document, shared: callers that change it work on a clone
     */
    public Document getXsdDocument() {
        return xsdDocument;
    }

    public String getTargetNamespace() {
        return xsdDocument.getRootElement().attributeValue("targetNamespace", "");
    }

    /**
     * Synchronized so that concurrent first callers build and store only one collection.
     */
    public synchronized XmlSchemaCollection getXmlSchemas() throws RTXException {
        if (xmlSchemas == null) {
            XmlSchemaCollection collection = new XmlSchemaCollection();
            collection.setSchemaResolver(new ModuleURIResolver());
            InputSource source = new InputSource(new StringReader(XMLUtils.toString(xsdDocument)));
            // The id becomes the system id, the base that ModuleURIResolver receives for this
            // schema's relative locations.
            source.setSystemId(id);
            try {
                collection.read(source);
            } catch (RuntimeException e) {
                throw new RTXException("Unable to read the schema " + id, e);
            }
            xmlSchemas = collection;
        }
        return xmlSchemas;
    }

    public XmlSchemaObjectProvider getXmlSchemaObjectProvider() throws RTXException {
        final XmlSchemaCollection schemas = getXmlSchemas();
        return new XmlSchemaObjectProvider() {
            public XmlSchemaObject getXmlSchemaObject(String xsdMapping) {
                // QName.valueOf accepts "{ns}local" or a bare local name; a bare "order" becomes
                // {targetNamespace}order.
                QName name = QName.valueOf(xsdMapping.trim());
                if (name.getNamespaceURI().length() == 0) {
                    name = new QName(getTargetNamespace(), name.getLocalPart());
                }
                XmlSchemaObject element = schemas.getElementByQName(name);
                // An element declaration wins over a type of the same name; null when neither
                // exists.
                return element != null ? element : schemas.getTypeByQName(name);
            }
        };
    }

    /* Reads relative schema locations from WEB-INF/schemas, beside the including schema. */
    private class ModuleURIResolver implements URIResolver {
        private final URIResolver defaultResolver = new DefaultURIResolver();

        public InputSource resolveEntity(String targetNamespace, String schemaLocation, String baseUri) {
            // Absolute URLs go to the default resolver instead of the module resources.
            if (schemaLocation.indexOf("://") >= 0) {
                return defaultResolver.resolveEntity(targetNamespace, schemaLocation, baseUri);
            }
            // Given base "orders/main.xsd" and location "../common/types.xsd", getPath yields
            // "orders/", and normalizing the concatenation gives "common/types.xsd"; normalize
            // yields null when the path climbs above the schemas folder.
            String path = FilenameUtils.normalize(
                    FilenameUtils.concat(baseUri == null ? "" : FilenameUtils.getPath(baseUri), schemaLocation), true);
            InputStream input;
            try {
                input = path == null ? null : rtx.getAppResource(SCHEMAS_PATH, path);
            } catch (IOException e) {
                // A read failure is treated like a missing resource.
                input = null;
            }
            if (input == null) {
                return null;
            }
            InputSource source = new InputSource(input);
            // The resolved path becomes the system id, so nested relative locations resolve
            // against this file.
            source.setSystemId(path);
            return source;
        }
    }
}
