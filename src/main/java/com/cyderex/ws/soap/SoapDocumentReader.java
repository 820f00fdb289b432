package com.cyderex.ws.soap;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Reads the parts of a SOAP 1.1 or 1.2 envelope.
 */
public final class SoapDocumentReader {

    private SoapDocumentReader() {
    }

    /**
     * Returns the Body of an envelope.
     * @param envelope the Envelope element
     * @return the Body element in the envelope's namespace, or null when there is none
     */
    public static Element getSOAPBody(Element envelope) {
        // Only a Body in the envelope's own namespace is found, so a Body of the other SOAP
        // version gives null.
        return envelope.element(QName.get("Body", envelope.getNamespace()));
    }

    /**
     * Returns the Header of an envelope.
     * @param envelope the Envelope element
     * @return the Header element in the envelope's namespace; an empty detached Header when the
     *         envelope has none, never null
     */
    public static Element getSOAPHeader(Element envelope) {
        QName name = QName.get("Header", envelope.getNamespace());
        Element header = envelope.element(name);
        // The created Header is not attached to the envelope, so anything added to it never
        // reaches the document.
        return header != null ? header : DocumentFactory.getInstance().createElement(name);
    }
}
