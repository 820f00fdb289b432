package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Reads the children of service descriptors.
 */
public final class DescriptorHelper {

    /** Constructor. */
    private DescriptorHelper() {
    }

    /**
     * Returns a child element.
     * @param descr the descriptor element
     * @param name the child name
     * @param mandatory whether a missing child is an error
     * @param service the service the descriptor belongs to
     * @return the child, or null
     * @throws RTXException if a mandatory child is missing
     */
    public static Element getChild(Element descr, String name, boolean mandatory, Service service) throws RTXException {
        // Only the first child of that name is returned when several exist.
        Element child = descr.element(name);
        if (child == null && mandatory) {
            // The service is used only for this message; it may be null when no error can arise.
            throw new RTXException("Missing element '" + name + "' in the descriptor of " + service.getId());
        }
        return child;
    }

    /**
     * Returns the trimmed text of a child element.
     * @param descr the descriptor element
     * @param name the child name
     * @param mandatory whether a missing child is an error
     * @param service the service the descriptor belongs to
     * @return the text, or null
     * @throws RTXException if a mandatory child is missing
     */
    public static String getChildValue(Element descr, String name, boolean mandatory, Service service)
            throws RTXException {
        Element child = getChild(descr, name, mandatory, service);
        // A missing optional child gives null, while a present but empty child gives an empty
        // string.
        return child == null ? null : child.getTextTrim();
    }

    /**
     * Returns the children of a name.
     * @param descr the descriptor element
     * @param name the children name
     * @param mandatory whether having none is an error
     * @param service the service the descriptor belongs to
     * @return the children
     * @throws RTXException if mandatory children are missing
     */
    public static List<?> getChildren(Element descr, String name, boolean mandatory, Service service)
            throws RTXException {
        List<?> children = descr.elements(name);
        // When optional children are absent an empty list is returned, never null.
        if (children.isEmpty() && mandatory) {
            throw new RTXException("Missing elements '" + name + "' in the descriptor of " + service.getId());
        }
        return children;
    }

    /**
     * Returns the trimmed texts of the children of a name.
     * @param descr the descriptor element
     * @param name the children name
     * @param mandatory whether having none is an error
     * @param service the service the descriptor belongs to
     * @return the texts
     * @throws RTXException if mandatory children are missing
     */
    public static List<String> getChildValues(Element descr, String name, boolean mandatory, Service service)
            throws RTXException {
        List<String> values = new ArrayList<String>();
        for (Object child : getChildren(descr, name, mandatory, service)) {
            // Texts keep document order; an empty child gives an empty string.
            values.add(((Element) child).getTextTrim());
        }
        return values;
    }
}
