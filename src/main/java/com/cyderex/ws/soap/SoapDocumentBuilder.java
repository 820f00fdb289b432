package com.cyderex.ws.soap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Builds SOAP 1.1 and 1.2 envelopes and Faults. The Fault of SOAP 1.1 has faultcode Server,
 * faultstring and detail; the Fault of SOAP 1.2 has Code/Value Receiver, Reason/Text and Detail.
 * The detail holds a <code>Message</code> element, or an <code>Exception</code> element (with the
 * class name in its <code>type</code> attribute and the message as text) for the exception and
 * each of its causes.
 */
public final class SoapDocumentBuilder {

    private SoapDocumentBuilder() {
    }

    /**
     * Adds an Envelope to a document.
     * @param doc the document, without a root element
     * @param soapVersion the SOAP version
     * @return the Envelope element
     */
    public static Element addSOAPEnvelope(Document doc, SoapVersion soapVersion) {
        return doc.addElement(soapVersion.envelopeQName);
    }

    /**
     * Adds a Body to an envelope.
     * @param envelope the Envelope element
     * @return the Body element
     */
    public static Element addSOAPBody(Element envelope) {
        // The Body takes the envelope's namespace, prefix included, so it always matches the
        // envelope's SOAP version.
        return envelope.addElement(QName.get("Body", envelope.getNamespace()));
    }

    /**
     * Adds a Fault of the server (receiver) to a body.
     * @param body the Body element
     * @param message the fault string (reason)
     * @return the Fault element
     */
    public static Element addSOAPFault(Element body, String message) {
        Namespace ns = body.getNamespace();
        Element fault = body.addElement(QName.get("Fault", ns));
        // The version is read from the Fault's namespace URI, which comes from the body. A body in
        // any namespace other than SOAP 1.1 gets the SOAP 1.2 form.
        if (isSoap11(fault)) {
            // The SOAP 1.1 children are unqualified. The faultcode value is a QName that reuses
            // the body's prefix, e.g. "soap:Server".
            fault.addElement("faultcode").setText(ns.getPrefix() + ":Server");
            fault.addElement("faultstring").setText(StringUtils.defaultString(message));
        } else {
            // The SOAP 1.2 children are qualified, and the code value uses the body's prefix, e.g.
            // "env:Receiver".
            fault.addElement(QName.get("Code", ns)).addElement(QName.get("Value", ns))
                    .setText(ns.getPrefix() + ":Receiver");
            fault.addElement(QName.get("Reason", ns)).addElement(QName.get("Text", ns))
                    .addAttribute(QName.get("lang", Namespace.XML_NAMESPACE), "en")
                    .setText(StringUtils.defaultString(message));
        }
        return fault;
    }

    /**
     * Adds the detail of an exception to a Fault: one Exception element for the exception and each
     * of its causes.
     * @param fault the Fault element
     * @param t the exception
     * @return the detail element
     */
    public static Element addSOAPFaultDetail(Element fault, Throwable t) {
        Element detail = addDetail(fault);
        // The exception comes first and then its causes in order, so the outermost exception is
        // the first Exception element.
        for (Object cause : ExceptionUtils.getThrowableList(t)) {
            detail.addElement("Exception").addAttribute("type", cause.getClass().getName())
                    .setText(StringUtils.defaultString(((Throwable) cause).getMessage()));
        }
        return detail;
    }

    /**
     * Adds a detail message to a Fault.
     * @param fault the Fault element
     * @param message the message
     * @return the detail element
     */
    public static Element addSOAPFaultDetail(Element fault, String message) {
        Element detail = addDetail(fault);
        detail.addElement("Message").setText(StringUtils.defaultString(message));
        return detail;
    }

    /**
     * Each call adds a new detail element, so adding details twice gives a Fault with two of them.
     */
    private static Element addDetail(Element fault) {
        // SOAP 1.1 uses an unqualified "detail"; SOAP 1.2 uses "Detail" in the envelope namespace.
        return isSoap11(fault) ? fault.addElement("detail")
                : fault.addElement(QName.get("Detail", fault.getNamespace()));
    }

    private static boolean isSoap11(Element element) {
        return SoapVersion.SOAP_11.namespaceUri.equals(element.getNamespaceURI());
    }
}
