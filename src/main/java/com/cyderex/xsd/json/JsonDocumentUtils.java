package com.cyderex.xsd.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses and serializes JSON documents (Jackson trees), and reads and writes their values as
 * Java values of XSD base types: a JSON value is read through its XSD lexical form; a Java value
 * is written as a JSON boolean or number when its type's Java value is one, else as a string of
 * its XSD lexical form.
 */
public final class JsonDocumentUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false)
            .configure(DeserializationFeature.FAIL_ON_TRAILING_TOKENS, true);

    private JsonDocumentUtils() {
    }

    /**
     * Parses a JSON document.
     * @param in the stream, in UTF-8 (or another Unicode encoding it tells by itself)
     * @return the document
     * @throws IOException if the stream is empty or not JSON
     */
    public static JsonNode parse(InputStream in) throws IOException {
        return checkNotEmpty(MAPPER.readTree(in));
    }

    /**
     * Parses a JSON document.
     * @param text the JSON text
     * @return the document
     * @throws IOException if the text is empty or not JSON
     */
    public static JsonNode parse(String text) throws IOException {
        return checkNotEmpty(MAPPER.readTree(text));
    }

    /**
     * Writes a JSON document and flushes the writer, without closing it.
     * @param node the document
     * @param out the writer
     * @throws IOException if the writer fails
     */
    public static void serialize(JsonNode node, Writer out) throws IOException {
        MAPPER.writeValue(out, node);
        out.flush();
    }

    /**
     * Returns a JSON document as text.
     * @param node the document
     * @return the JSON text
     */
    public static String toString(JsonNode node) {
        return node.toString();
    }

    private static JsonNode checkNotEmpty(JsonNode node) throws IOException {
        if (node == null || node.isMissingNode()) {
            throw new IOException("No JSON content");
        }
        return node;
    }
}
