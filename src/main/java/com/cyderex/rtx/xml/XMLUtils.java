package com.cyderex.rtx.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Parses and serializes XML documents (dom4j).
 */
public final class XMLUtils {

    private static final String UTF8 = "UTF-8";

    private XMLUtils() {
    }

    /**
     * Parses a document, without resolving external entities or DTDs.
     * @param in the stream
     * @return the document
     * @throws DocumentException if the stream is not well-formed XML
     */
    public static Document parse(InputStream in) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // Each feature must be accepted: a parser that rejects one fails the parse instead of
            // reading with entities or DTDs enabled.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException("Unable to configure the XML parser", e);
        }
        return reader.read(in);
    }

    /**
     * Writes a document or element in UTF-8 (a document with its XML declaration) and flushes the
     * writer, without closing it.
     * @param node the document or element
     * @param out the writer
     * @throws IOException if the writer fails
     */
    public static void serialize(Branch node, Writer out) throws IOException {
        // The declaration says UTF-8, so the writer must encode in UTF-8 or the declaration is
        // wrong.
        serialize(node, out, UTF8);
    }

    /**
     * Writes a document or element (a document with its XML declaration naming the encoding) and
     * flushes the writer, without closing it.
     * @param node the document or element
     * @param out the writer, which must write in that encoding
     * @param encoding the encoding
     * @throws IOException if the writer fails
     */
    public static void serialize(Branch node, Writer out, String encoding) throws IOException {
        OutputFormat format = new OutputFormat();
        // The encoding only names the declaration. The Writer does the actual encoding, so both
        // must agree.
        format.setEncoding(encoding);
        XMLWriter writer = new XMLWriter(out, format);
        // Only the Document overload writes the XML declaration; an element is written bare.
        if (node instanceof Document) {
            writer.write((Document) node);
        } else {
            writer.write(node);
        }
        // Flushed but not closed: the caller owns the writer and may write more to it.
        writer.flush();
    }

    /**
     * Returns a document or element as text (a document with its UTF-8 XML declaration).
     * @param node the document or element
     * @return the XML text
     */
    public static String toString(Branch node) {
        StringWriter out = new StringWriter();
        try {
            serialize(node, out);
        } catch (IOException e) {
            // StringWriter does not throw IOException, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
