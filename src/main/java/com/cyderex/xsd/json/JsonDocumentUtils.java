package com.cyderex.xsd.json;

import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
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
 * Java values of XSD base types: a JSON value is read through its XSD lexical form (a form that is
 * not of the type is read as it is, for the data layer to refuse it when written); a Java value
 * is written as a JSON boolean or number when its type's Java value is one, else as a string of
 * its XSD lexical form.
 */
public final class JsonDocumentUtils {

    /**
     * Writing must not close the caller's writer. Content after the first JSON value, such as "{}
     * x", makes reading fail instead of being ignored.
     */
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
        // Empty input can come back as null or as a missing node, depending on Jackson; both are
        // refused.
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
        // The writer stays open and may buffer, so it is flushed here.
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

    /**
     * Returns the value of a field as a Java value of an XSD base type; an array field gives the
     * list of its items' values.
     * @param node the object, or null
     * @param name the field name
     * @param type the base type
     * @return the value (its lexical form when it is not of the type), null when the object, the
     *         field or its value is null
     * @throws Exception if the value cannot be read
     */
    public static Object getValue(ObjectNode node, String name, XsdBaseType type) throws Exception {
        // A missing field gives null from get, which is read as null.
        return node == null ? null : toJavaValue(node.get(name), type);
    }

    /**
     * Returns the items of an array as Java values of an XSD base type.
     * @param array the array
     * @param type the base type
     * @return the values (null for null items, the lexical form of an item not of the type)
     * @throws Exception if an item cannot be read
     */
    public static List<Object> getValues(ArrayNode array, XsdBaseType type) throws Exception {
        List<Object> values = new ArrayList<Object>(array.size());
        for (JsonNode item : array) {
            values.add(toJavaValue(item, type));
        }
        return values;
    }

    /**
     * Sets a field of an object to a Java value of an XSD base type; on an array, adds the value.
     * @param node the object (or array)
     * @param name the field name (unused for an array)
     * @param type the base type
     * @param value the value, or null
     * @throws Exception if the value is not of the type
     */
    public static void setValue(JsonNode node, String name, XsdBaseType type, Object value) throws Exception {
        // The node must be an ObjectNode or an ArrayNode; any other node fails the cast.
        if (node instanceof ArrayNode) {
            ((ArrayNode) node).add(toJsonValue(type, value));
        } else {
            ((ObjectNode) node).set(name, toJsonValue(type, value));
        }
    }

    /**
     * Adds a Java value of an XSD base type to an array.
     * @param array the array
     * @param type the base type
     * @param value the value, or null
     * @throws Exception if the value is not of the type
     */
    public static void addValue(ArrayNode array, XsdBaseType type, Object value) throws Exception {
        array.add(toJsonValue(type, value));
    }

    private static JsonNode checkNotEmpty(JsonNode node) throws IOException {
        if (node == null || node.isMissingNode()) {
            throw new IOException("No JSON content");
        }
        return node;
    }

    private static Object toJavaValue(JsonNode node, XsdBaseType type) throws Exception {
        // JSON null, an absent field and a missing node all read as null.
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        // Each item is read with the same type, so nested arrays give nested lists.
        if (node.isArray()) {
            return getValues((ArrayNode) node, type);
        }
        String lexical;
        if (node.isIntegralNumber()) {
            // Integral numbers go through BigInteger so that large values keep every digit.
            lexical = node.bigIntegerValue().toString();
        } else if (node.isNumber()) {
            // The plain decimal form has no exponent, so a JSON 2.0 read as INT gives 2.
            lexical = node.decimalValue().toPlainString();
        } else if (node.isValueNode()) {
            // Strings and booleans use their own text, e.g. true gives "true".
            lexical = node.asText();
        } else {
            // An object is passed on as its JSON text, which the converter returns unchanged only
            // for string-like types.
            lexical = node.toString();
        }
        try {
            return XsdBaseTypeConverters.toJavaValue(type, lexical);
        } catch (RuntimeException e) {
            return lexical;
        }
    }

    private static JsonNode toJsonValue(XsdBaseType type, Object value) throws Exception {
        JsonNodeFactory factory = JsonNodeFactory.instance;
        // The value goes through its lexical form and back, so the JSON kind follows the XSD type
        // rather than the Java class: an Integer given for STRING becomes the text "5".
        String lexical = value == null ? null : XsdBaseTypeConverters.toXsdValue(type, value);
        if (lexical == null) {
            return factory.nullNode();
        }
        Object typed = XsdBaseTypeConverters.toJavaValue(type, lexical);
        if (typed instanceof Boolean) {
            return factory.booleanNode((Boolean) typed);
        } else if (typed instanceof BigDecimal) {
            return factory.numberNode((BigDecimal) typed);
        } else if (typed instanceof BigInteger) {
            return factory.numberNode((BigInteger) typed);
        } else if (typed instanceof Double || typed instanceof Float) {
            double d = ((Number) typed).doubleValue();
            // JSON has no NaN or infinity, so these are written as the strings "NaN", "INF" and
            // "-INF".
            return Double.isNaN(d) || Double.isInfinite(d) ? factory.textNode(lexical)
                    : typed instanceof Float ? factory.numberNode((Float) typed) : factory.numberNode(d);
        } else if (typed instanceof Number) {
            // Long, Integer and Short values become long nodes.
            return factory.numberNode(((Number) typed).longValue());
        }
        // Dates, times, dateTimes and base64 data (byte[]) are written as their lexical strings.
        return factory.textNode(lexical);
    }
}
