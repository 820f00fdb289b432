package com.cyderex.ws.rest;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Builds the error documents of REST web services.
 * <p>
 * XML: <code>&lt;Error&gt;&lt;Message&gt;..&lt;/Message&gt;&lt;Cause type="exception class"&gt;exception
 * message&lt;/Cause&gt;&lt;Detail&gt;copy of a document&lt;/Detail&gt;&lt;/Error&gt;</code>.
 * <p>
 * JSON: <code>{"message": "..", "cause": {"type": "..", "message": ".."}, "detail": ..}</code>, where
 * detail is a text, or the list of the causes of an exception as {"type", "message"} objects.
 */
public final class RestDocumentBuilder {

    /**
     * Only static methods.
     */
    private RestDocumentBuilder() {
    }

    /**
     * Adds the Error root element to a document.
     * @param doc the document, without a root element
     * @return the Error element
     */
    public static Element addError(Document doc) {
        // A document holds one root, so this is called once per document.
        return doc.addElement("Error");
    }

    /**
     * Adds the message and the exception of an error.
     * @param error the Error element
     * @param message the message
     * @param t the exception, or null
     */
    public static void addErrorCause(Element error, String message, Throwable t) {
        // A null message or exception message gives an empty element.
        error.addElement("Message").setText(StringUtils.defaultString(message));
        if (t != null) {
            error.addElement("Cause").addAttribute("type", t.getClass().getName())
                    .setText(StringUtils.defaultString(t.getMessage()));
        }
    }

    /**
     * Adds a copy of an element as the detail of an error.
     * @param error the Error element
     * @param detail the element to copy, or null for none
     */
    public static void addErrorDetail(Element error, Element detail) {
        if (detail != null) {
            // Copied: an element has one parent, and the original stays in its document.
            error.addElement("Detail").add(detail.createCopy());
        }
    }

    /**
     * Adds the message and the exception of an error.
     * @param error the error object
     * @param message the message
     * @param t the exception, or null
     */
    public static void addErrorCause(ObjectNode error, String message, Throwable t) {
        // Put as given: a null message is a JSON null, where XML has empty text.
        error.put("message", message);
        if (t != null) {
            addThrowable(error.putObject("cause"), t);
        }
    }

    /**
     * Adds a text as the detail of an error.
     * @param error the error object
     * @param detail the text
     */
    public static void addErrorDetail(ObjectNode error, String detail) {
        error.put("detail", detail);
    }

    /**
     * Adds the causes of an exception as the detail of an error.
     * @param error the error object
     * @param t the exception
     */
    public static void addErrorDetail(ObjectNode error, Throwable t) {
        ArrayNode causes = error.putArray("detail");
        List<?> chain = ExceptionUtils.getThrowableList(t);
        // Index 0 is the exception itself; only its causes are listed. A caused by B caused by C
        // gives [B, C]; without a cause, [].
        for (int i = 1; i < chain.size(); i++) {
            addThrowable(causes.addObject(), (Throwable) chain.get(i));
        }
    }

    private static void addThrowable(ObjectNode node, Throwable t) {
        node.put("type", t.getClass().getName());
        // A null message is a JSON null.
        node.put("message", t.getMessage());
    }
}
