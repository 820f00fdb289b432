package com.cyderex.rtx.model;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * The settings of the server the module is deployed on: the ApplicationServer element of the model.
 */
public class ApplicationServerModel {

    private final Element element;

    /**
     * Constructor.
     * @param element the ApplicationServer element, or null for the defaults
     */
    public ApplicationServerModel(Element element) {
        this.element = element;
    }

    private String get(String name) {
        return element == null ? null : StringUtils.trimToNull(element.attributeValue(name));
    }

    /**
     * Returns the host name of the server.
     * @return the host name, or null
     */
    public String getServerName() {
        return get("serverName");
    }

    /**
     * Returns the encoding of URLs.
     * @return the encoding, UTF-8 by default
     */
    public String getUrlEncoding() {
        return StringUtils.defaultString(get("urlEncoding"), "UTF-8");
    }

    /**
     * Returns the largest size of an uploaded file.
     * @return the size in bytes, -1 for no limit
     */
    public long getMaxUploadFileSize() {
        return NumberUtils.toLong(get("maxUploadFileSize"), -1L);
    }
}
