package com.cyderex.rtx.resource;

import com.cyderex.data.blob.Blob;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.soap.SoapVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.fileupload.ParameterParser;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Reads the headers of multipart bodies (multipart/form-data and multipart/related) and writes
 * their boundaries, headers and lines.
 */
public final class MultipartHelper {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final byte[] CRLF = {'\r', '\n'};
    /**
     * The attr-char punctuation of RFC 5987 that may stay unencoded besides letters and digits.
     */
    private static final String ATTR_CHARS = "!#$&+-.^_`|~";

    /** Constructor. */
    private MultipartHelper() {
    }

    /**
     * Returns the boundary of a multipart content type.
     * @param contentType the content type header value
     * @return the boundary, or null when there is none
     */
    public static String getBoundary(String contentType) {
        // An empty or whitespace-only boundary counts as none.
        return StringUtils.trimToNull(getParameter(contentType, "boundary"));
    }

    /**
     * Returns the charset of a content type.
     * @param contentType the content type header value
     * @return its charset parameter, UTF-8 when there is none
     */
    public static String getCharset(String contentType) {
        String charset = StringUtils.trimToNull(getParameter(contentType, "charset"));
        return charset != null ? charset : UTF8.name();
    }

    /**
     * Returns the name of a part: the name of its Content-Disposition, else the name parameter of
     * its Content-Type, else its Content-ID.
     * @param contentDispositions the Content-Disposition headers of the part, or null
     * @param contentType the Content-Type of the part, or null
     * @param contentId the Content-ID of the part, or null
     * @return the name
     */
    public static String getName(List<String> contentDispositions, String contentType, String contentId) {
        // Only the first Content-Disposition header is consulted.
        String name = getParameter(first(contentDispositions), "name");
        if (name == null) {
            name = getParameter(contentType, "name");
        }
        return name != null ? name : contentId;
    }

    /**
     * Returns the file name of a part, without any client path: the filename* or filename of its
     * Content-Disposition, else the name parameter of its Content-Type, else its Content-ID.
     * @param contentDispositions the Content-Disposition headers of the part, or null
     * @param contentType the Content-Type of the part, or null
     * @param contentId the Content-ID of the part, or null
     * @return the file name
     */
    public static String getFilename(List<String> contentDispositions, String contentType, String contentId) {
        Map<String, String> params = parameters(first(contentDispositions));
        // filename* is preferred; when it is missing or cannot be decoded, the plain filename is
        // used.
        String filename = decodeExtValue(params.get("filename*"));
        if (filename == null) {
            filename = params.get("filename");
        }
        if (filename == null) {
            filename = getParameter(contentType, "name");
        }
        // getName strips client paths with either separator, e.g. "C:\docs\a.txt" gives "a.txt";
        // the Content-ID fallback is returned unstripped.
        return filename != null ? FilenameUtils.getName(filename) : contentId;
    }

    /**
     * Creates a boundary that no content is expected to contain.
     * @return the boundary
     */
    public static String createUniqueBoundary() {
        // The UUID without dashes gives "_Part_" followed by 32 hex digits.
        return "_Part_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Returns the content type of a multipart/related message whose root part is a document.
     * @param boundary the boundary of the message
     * @param start the Content-ID of the root part, or null when it is the first part
     * @param soapVersion the SOAP version when the root part is a SOAP envelope, else null
     * @param contentType the content type of the root part, used when there is no SOAP version
     * @return the content type header value
     */
    public static String getMainContentType(String boundary, String start, SoapVersion soapVersion,
            ContentType contentType) {
        ContentType rootType = soapVersion != null ? soapVersion.contentType : contentType;
        StringBuilder sb = new StringBuilder("multipart/related");
        if (rootType != null) {
            // The type parameter gets the bare media type, e.g. "application/soap+xml;
            // charset=utf-8" gives "application/soap+xml".
            sb.append("; type=\"").append(StringUtils.substringBefore(rootType.mediaType, ";").trim()).append('"');
        }
        sb.append("; boundary=\"").append(boundary).append('"');
        if (start != null) {
            sb.append("; start=\"").append(start).append('"');
        }
        return sb.toString();
    }

    /**
     * Returns the content type of the multipart/related part that holds the attachments.
     * @param boundary the boundary of that part
     * @param blobName the name of its first attachment, whose guessed type becomes the type parameter
     * @return the content type header value
     */
    public static String getAttachmentContentType(String boundary, String blobName) {
        // The type is guessed from the file extension; an unknown extension gives
        // application/octet-stream.
        String type = blobName == null ? null : URLConnection.guessContentTypeFromName(blobName);
        return "multipart/related; type=\"" + (type != null ? type : "application/octet-stream")
                + "\"; boundary=\"" + boundary + "\"";
    }

    /**
     * Returns the Content-Disposition of an attachment: its file name in ASCII and, when the name is
     * not plain ASCII, also in UTF-8 as filename* (RFC 6266).
     * @param blob the attachment
     * @return the header value
     */
    public static String getContentDisposition(Blob blob) {
        String name = blob.getName();
        if (name == null) {
            return "attachment";
        }
        StringBuilder ascii = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Control chars, non-ASCII chars, quotes and backslashes become '_' so the quoted
            // string stays valid: "naïve.txt" gives "na_ve.txt".
            ascii.append(c < 0x20 || c > 0x7e || c == '"' || c == '\\' ? '_' : c);
        }
        StringBuilder sb = new StringBuilder("attachment; filename=\"").append(ascii).append('"');
        // filename* is added only when a character was replaced, so a name containing a quote gets
        // it too.
        if (!name.contentEquals(ascii)) {
            sb.append("; filename*=UTF-8''");
            for (byte b : name.getBytes(UTF8)) {
                // Java bytes are signed; masking yields 0..255, so a byte 0xC3 is encoded as C3,
                // not as a negative value.
                char c = (char) (b & 0xff);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || ATTR_CHARS.indexOf(c) >= 0) {
                    sb.append(c);
                } else {
                    // Every other byte becomes %XX in upper-case hex, e.g. "ï" (UTF-8 C3 AF) gives
                    // "%C3%AF".
                    sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                            .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Writes a line end (CRLF).
     * @param out the stream
     * @throws IOException if the stream fails
     */
    public static void writeln(OutputStream out) throws IOException {
        out.write(CRLF);
    }

    /**
     * Writes a line in UTF-8 followed by CRLF.
     * @param line the line
     * @param out the stream
     * @throws IOException if the stream fails
     */
    public static void writeln(String line, OutputStream out) throws IOException {
        out.write(line.getBytes(UTF8));
        out.write(CRLF);
    }

    private static String first(List<String> headers) {
        return headers == null || headers.isEmpty() ? null : headers.get(0);
    }

    private static Map<String, String> parameters(String header) {
        ParameterParser parser = new ParameterParser();
        // Names are lower-cased so "Boundary" and "boundary" match; values keep their case.
        parser.setLowerCaseNames(true);
        return parser.parse(header == null ? "" : header, ';');
    }

    private static String getParameter(String header, String name) {
        return header == null ? null : parameters(header).get(name);
    }

    /* Decodes an RFC 5987 value: charset'language'percent-encoded-bytes. */
    private static String decodeExtValue(String value) {
        if (value == null) {
            return null;
        }
        // The limit of 3 keeps any apostrophe of the encoded text in the last part:
        // "UTF-8''a%20b.txt" gives "UTF-8", "" and "a%20b.txt".
        String[] parts = value.split("'", 3);
        if (parts.length != 3) {
            return null;
        }
        try {
            String charset = parts[0].length() > 0 ? parts[0] : UTF8.name();
            // URLDecoder turns '+' into a space; escaping it as %2B keeps a literal plus. An empty
            // charset means UTF-8.
            return URLDecoder.decode(parts[2].replace("+", "%2B"), charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset or a malformed escape gives null, so the caller falls back to the
            // plain filename.
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
