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

    /**
     * Every getter reads through here. A null element, a missing attribute and a blank attribute
     * all come back as null, so each getter's default covers all three cases.
     */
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
     * Tells whether links are built as absolute URLs.
     * @return the useAbsoluteURL flag
     */
    public boolean useAbsoluteURL() {
        // Only the exact lowercase "true" turns this on. "TRUE" or "yes" read as false.
        return "true".equals(get("useAbsoluteURL"));
    }

    /**
     * Returns the HTTP port of absolute URLs.
     * @return the port, 80 by default
     */
    public int getHttpPort() {
        // An unparsable or out-of-range value falls back to the default, just like a missing one.
        // For example, "8o" gives 80.
        return NumberUtils.toInt(get("httpPort"), 80);
    }

    /**
     * Returns the HTTPS port of absolute URLs.
     * @return the port, 443 by default
     */
    public int getHttpsPort() {
        return NumberUtils.toInt(get("httpsPort"), 443);
    }

    /**
     * Returns the context path of absolute URLs.
     * @return the context path, or null for the request's
     */
    public String getContextPath() {
        return get("contextPath");
    }

    /**
     * Returns the extension of the module's URLs.
     * @return the extension, .do by default
     */
    public String getUrlExt() {
        return StringUtils.defaultString(get("urlExt"), ".do");
    }

    /**
     * Returns the lifetime of cookies without their own.
     * @return the timeout in minutes, -1 for the browser session
     */
    public int getDefaultCookieTimeout() {
        return NumberUtils.toInt(get("defaultCookieTimeout"), -1);
    }

    /**
     * Returns the largest size of an uploaded file.
     * @return the size in bytes, -1 for no limit
     */
    public long getMaxUploadFileSize() {
        // This is a long, so limits above the int range can be set.
        return NumberUtils.toLong(get("maxUploadFileSize"), -1L);
    }
}
