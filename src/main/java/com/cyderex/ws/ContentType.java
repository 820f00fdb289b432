package com.cyderex.ws;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * A content type of web-service messages. The types the model names (JSON, XML, multipart form data)
 * are single instances, so they compare with ==.
 */
public final class ContentType {

    /** JSON in UTF-8. */
    public static final ContentType JSON = new ContentType("application/json", "application/json;charset=UTF-8");

    /** XML in UTF-8. */
    public static final ContentType XML = new ContentType("application/xml", "application/xml;charset=UTF-8");

    /** Multipart form data. */
    public static final ContentType MULTIPART_FORM_DATA = new ContentType("multipart/form-data", "multipart/form-data");

    /** No content: no Content-Type header. */
    public static final ContentType NO_CONTENT = new ContentType(null, null);

    /**
     * NO_CONTENT is left out: its null media type cannot be compared.
     */
    private static final ContentType[] KNOWN = { JSON, XML, MULTIPART_FORM_DATA };

    /** The media type with its parameters except the charset (e.g. a boundary), null for no content. */
    public final String mediaType;

    /** The Content-Type header value: the media type and its charset, null for no content. */
    public final String value;

    private ContentType(String mediaType, String value) {
        this.mediaType = mediaType;
        this.value = value;
    }

    /**
     * Returns the content type of a Content-Type or Accept header value. Of a list of media ranges
     * (Accept), the first JSON or XML one is taken, else the first one; q parameters are dropped.
     * The range of any type, <code>*&#47;*</code>, is JSON.
     * @param contentType the header value, or null
     * @return the content type, one of the constants when it names one without other parameters
     *         than the charset, {@link #NO_CONTENT} for null or blank
     */
    public static ContentType of(String contentType) {
        if (StringUtils.isBlank(contentType)) {
            return NO_CONTENT;
        }
        // An Accept list: "text/html, application/xml;q=0.9" gives XML, whatever the q values.
        if (contentType.indexOf(',') >= 0) {
            String[] ranges = StringUtils.split(contentType, ',');
            for (String range : ranges) {
                ContentType type = of(range);
                if (type.isJson() || type.isXml()) {
                    return type;
                }
            }
            // With neither JSON nor XML, "text/html, image/png" gives text/html.
            return of(ranges[0]);
        }
        String[] parts = contentType.split(";");
        // English locale, so the result does not depend on the default locale.
        String type = parts[0].trim().toLowerCase(Locale.ENGLISH);
        if ("*/*".equals(type)) {
            return JSON;
        }
        StringBuilder media = new StringBuilder(type);
        String charset = null;
        for (int i = 1; i < parts.length; i++) {
            String param = parts[i].trim();
            String name = StringUtils.substringBefore(param, "=").trim().toLowerCase(Locale.ENGLISH);
            if ("charset".equals(name)) {
                // charset="utf-8" gives utf-8; the charset is never part of the media type.
                charset = StringUtils.remove(StringUtils.substringAfter(param, "=").trim(), '"');
            } else if (param.length() > 0 && !"q".equals(name)) {
                media.append("; ").append(param);
            }
        }
        // A known type without other parameters returns its constant; a charset given with it is
        // dropped, so the value keeps UTF-8.
        if (media.length() == type.length()) {
            for (ContentType known : KNOWN) {
                if (known.mediaType.equals(type)) {
                    return known;
                }
            }
        }
        String mediaType = media.toString();
        // "text/plain; charset=ISO-8859-1" gives media type "text/plain" and value
        // "text/plain;charset=ISO-8859-1".
        return new ContentType(mediaType, charset != null ? mediaType + ";charset=" + charset : mediaType);
    }

    /**
     * Tells whether this is a JSON type (application/json, text/json or +json).
     * @return true for JSON
     */
    public boolean isJson() {
        String type = getType();
        // For NO_CONTENT the type is "", so this and the other tests are false.
        return "application/json".equals(type) || "text/json".equals(type) || type.endsWith("+json");
    }

    /**
     * Tells whether this is an XML type (application/xml, text/xml or +xml).
     * @return true for XML
     */
    public boolean isXml() {
        String type = getType();
        return "application/xml".equals(type) || "text/xml".equals(type) || type.endsWith("+xml");
    }

    /**
     * Tells whether this is a multipart type.
     * @return true for multipart/*
     */
    public boolean isMultipart() {
        return getType().startsWith("multipart/");
    }

    /**
     * Tells whether this is a binary stream: neither text, JSON, XML nor multipart.
     * @return true for a binary type, whose header carries no charset
     */
    public boolean isBinaryStream() {
        // NO_CONTENT is not binary.
        return mediaType != null && !getType().startsWith("text/") && !isJson() && !isXml() && !isMultipart();
    }

    /* The media type without any parameter, "" for no content. */
    private String getType() {
        return mediaType == null ? "" : StringUtils.substringBefore(mediaType, ";").trim();
    }

    @Override
    public String toString() {
        // "null" for NO_CONTENT.
        return String.valueOf(value);
    }
}
