package com.cyderex.ws.soap;

import com.cyderex.ws.ContentType;

import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The SOAP versions: their envelope namespace, element names and content type.
 */
public enum SoapVersion {

    /** SOAP 1.1. */
    SOAP_11("1.1", "http://schemas.xmlsoap.org/soap/envelope/", "soap", "text/xml;charset=UTF-8"),

    /** SOAP 1.2. */
    SOAP_12("1.2", "http://www.w3.org/2003/05/soap-envelope", "env", "application/soap+xml;charset=UTF-8");

    /** The version used when the request tells none. */
    public static final SoapVersion DEFAULT = SOAP_11;

    /** The version number, "1.1" or "1.2". */
    public final String version;

    /** The namespace URI of the envelope. */
    public final String namespaceUri;

    /** The name of the Envelope element. */
    public final QName envelopeQName;

    /** The name of the Body element. */
    public final QName bodyQName;

    /** The content type of the envelope. */
    public final ContentType contentType;

    SoapVersion(String version, String namespaceUri, String prefix, String contentType) {
        this.version = version;
        this.namespaceUri = namespaceUri;
        // The builder reuses this prefix for fault codes, e.g. "soap:Server" for SOAP 1.1 and
        // "env:Receiver" for SOAP 1.2.
        Namespace ns = Namespace.get(prefix, namespaceUri);
        this.envelopeQName = QName.get("Envelope", ns);
        this.bodyQName = QName.get("Body", ns);
        // Both content types fix the charset to UTF-8. SOAP 1.1 uses text/xml and SOAP 1.2 uses
        // application/soap+xml.
        this.contentType = ContentType.of(contentType);
    }

    /**
     * Returns the version of an envelope namespace URI.
     * @param namespaceUri the namespace URI
     * @return the version, or null when the URI is not a SOAP envelope namespace
     */
    public static SoapVersion getByNamespaceUri(String namespaceUri) {
        for (SoapVersion soapVersion : values()) {
            // The match is exact, so a URI with a missing trailing slash or different case is not
            // matched. A null URI gives null.
            if (soapVersion.namespaceUri.equals(namespaceUri)) {
                return soapVersion;
            }
        }
        return null;
    }
}
