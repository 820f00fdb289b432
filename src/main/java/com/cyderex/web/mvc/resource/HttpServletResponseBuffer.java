package com.cyderex.web.mvc.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringUtils;

/**
 * HttpServletResponse decorator that stores all the response output as a byte
 * array, doesn't commit any header to the original HttpServletResponse.
 */
public class HttpServletResponseBuffer extends HttpServletResponseWrapper {

	/**
	 * Encoding, content type and locale start as copies from the wrapped response. The setters
	 * below change only these fields and do not pass the values on.
	 */
	private String encoding;
	private String contentType;
	private Integer contentLength;
	private Locale locale;
	private String redirectLocation;
	private int statusCode = HttpServletResponse.SC_OK;
	private Map/* <String,List> */headers = new HashMap/* <String,List> */();
	private ByteArrayOutputStream binaryBuffer = null;
	private StringWriter textBuffer = null;
	private ServletOutputStream outputStream = null;
	private PrintWriter outputWriter = null;

	/**
	 * Constructor
	 * 
	 * @param response
	 */
	public HttpServletResponseBuffer(HttpServletResponse response) {
		super(response);

		encoding = response.getCharacterEncoding();
		contentType = response.getContentType();
		locale = response.getLocale();
	}

	/*
	 * Committing commands.
	 */

	/**
	 * Does nothing.
	 */
	public void flushBuffer() throws IOException {
	}

	/**
	 * Returns 0.
	 */
	public int getBufferSize() {
		// Reports no buffer, since nothing is held in the wrapped response.
		return 0;
	}

	/*
	 * Output state-less commands.
	 */

	public String getCharacterEncoding() {
		return encoding;
	}

	public String getContentType() {
		return contentType;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * Only one of stream and writer can be used. Asking for the other one afterwards throws
	 * IllegalStateException.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			if (outputWriter != null) {
				throw new IllegalStateException();
			}
			binaryBuffer = new ByteArrayOutputStream();
			outputStream = new ServletOutputStream() {
				public void write(int b) throws IOException {
					binaryBuffer.write(b);
				}
			};
		}
		return outputStream;
	}

	/**
	 * Text is kept as characters. It is encoded only in getBufferedOutputBytes, using the encoding
	 * current at that moment.
	 */
	public PrintWriter getWriter() throws UnsupportedEncodingException {
		if (outputWriter == null) {
			if (outputStream != null) {
				throw new IllegalStateException();
			}
			textBuffer = new StringWriter();
			outputWriter = new PrintWriter(textBuffer);
		}
		return outputWriter;
	}

	/**
	 * Resets everything.
	 */
	public void reset() {
		// Only the buffered content is cleared here. The headers, status and redirect location
		// kept in this object stay as they are.
		super.reset();
		doResetBuffer();
	}

	/**
	 * Resets the buffer.
	 */
	public void resetBuffer() {
		doResetBuffer();
	}

	/**
	 * Resets the buffer.
	 */
	private void doResetBuffer() {
		// At most one buffer exists. It is emptied in place, so a stream or writer already handed
		// out keeps writing into it.
		if (binaryBuffer != null) {
			binaryBuffer.reset();
		} else if (textBuffer != null) {
			textBuffer.getBuffer().setLength(0);
		}
	}

	/**
	 * Does nothing.
	 */
	public void setBufferSize(int size) {
	}

	public void setCharacterEncoding(String encoding) {
		// Once the writer exists, the encoding is fixed and later calls are ignored.
		if (encoding == null || outputWriter != null) {
			return;
		}

		this.encoding = encoding;
		// For example, "text/html" with "UTF-8" becomes: text/html; charset="UTF-8". If no content
		// type is set, it stays null.
		contentType = replaceContentTypeEncoding(contentType, encoding);
	}

	public void setContentLength(int len) {
		this.contentLength = new Integer(len);
	}

	public void setContentType(String contentType) {
		if (contentType == null || outputWriter != null) {
			return;
		}

		// A charset in the new type replaces the encoding. Without one, the current encoding is
		// kept, but the type is stored as given, without a charset.
		this.encoding = StringUtils.defaultIfEmpty(
				extractContentTypeEncoding(contentType), encoding);
		this.contentType = contentType;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Only records the location; nothing is sent. A second redirect throws.
	 */
	public void sendRedirect(String location) throws IOException {
		if (this.redirectLocation != null) {
			throw new IllegalStateException("Redirect already sent");
		}
		this.redirectLocation = location;
	}

	public void setStatus(int sc) {
		this.statusCode = sc;
	}

	/**
	 * Sets the status code; the message is ignored.
	 */
	public void setStatus(int sc, String sm) {
		setStatus(sc);
	}

	/**
	 * Whether the given header name is defined.
	 * 
	 * @param name
	 *            the header name
	 * @return whether the header is defined
	 */
	public boolean containsHeader(String name) {
		List values = (List) headers.get(name.toLowerCase());
		if (values == null || values.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Sets a header to a value.
	 * 
	 * @param name
	 *            the header name
	 * @param value
	 *            the header value
	 */
	public void setHeader(String name, String value) {
		internalSetHeader(name, value, true /* overwrite */);
	}

	/**
	 * Adds a header to a value.
	 * 
	 * @param name
	 *            the header name
	 * @param value
	 *            the header value
	 */
	public void addHeader(String name, String value) {
		internalSetHeader(name, value, false /* overwrite */);
	}

	/**
	 * Sets a header to a value.
	 * 
	 * @param name
	 *            the header name
	 * @param value
	 *            the header value
	 */
	public void setIntHeader(String name, int value) {
		internalSetHeader(name, new Integer(value), true /* overwrite */);
	}

	/**
	 * Adds a header to a value.
	 * 
	 * @param name
	 *            the header name
	 * @param value
	 *            the header value
	 */
	public void addIntHeader(String name, int value) {
		internalSetHeader(name, new Integer(value), false /* overwrite */);
	}

	/**
	 * Sets a header to a value.
	 * 
	 * @param name
	 *            the header name
	 * @param date
	 *            the header value
	 */
	public void setDateHeader(String name, long date) {
		internalSetHeader(name, new Date(date), true /* overwrite */);
	}

	/**
	 * Adds a header to a value.
	 * 
	 * @param name
	 *            the header name
	 * @param date
	 *            the header value
	 */
	public void addDateHeader(String name, long date) {
		internalSetHeader(name, new Date(date), false /* overwrite */);
	}

	/**
	 * Sets a header to a value.
	 * 
	 * @param name
	 *            the header name
	 * @param value
	 *            the header value
	 */
	private void internalSetHeader(String name, Object value, boolean overwrite) {
		// Names are lowercased, so lookups ignore case. Values keep their type (String, Integer or
		// Date) and are not formatted.
		List values = (List) headers.get(name.toLowerCase());
		if (values == null) {
			headers.put(name.toLowerCase(), values = new ArrayList());
		}
		if (overwrite) {
			values.clear();
		}
		values.add(value);
	}

	public Object getBufferedHeaderValue(String name) {
		List values = getBufferedHeaderValues(name);
		return values.isEmpty() ? null : values.get(0);
	}

	public List getBufferedHeaderValues(String name) {
		List values = (List) this.headers.get(name.toLowerCase());
		// Read-only view that still reflects later header changes.
		return values != null ? Collections.unmodifiableList(values)
				: Collections.EMPTY_LIST;
	}

	/**
	 * Returns the current buffered output.
	 */
	public byte[] getBufferedOutputBytes() {
		if (binaryBuffer != null) {
			return binaryBuffer.toByteArray();
		} else if (textBuffer != null) {
			try {
				// An unsupported encoding is rethrown unchecked.
				return textBuffer.toString().getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			return new byte[0];
		}
	}

	/**
	 * Returns the current buffered output.
	 */
	public String getBufferedOutputString() {
		if (binaryBuffer != null) {
			try {
				return new String(binaryBuffer.toByteArray(), encoding);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else if (textBuffer != null) {
			return textBuffer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Returns the content length.
	 * 
	 * @return the content length
	 */
	public int getContentLength() {
		// Returns -1 when no length was set.
		return this.contentLength != null ? contentLength.intValue() : -1;
	}

	/**
	 * Returns the redirect location.
	 * 
	 * @return the redirect location
	 */
	public String getRedirectLocation() {
		return this.redirectLocation;
	}

	/**
	 * Returns the status code.
	 * 
	 * @return the status code
	 */
	public int getStatusCode() {
		return this.statusCode;
	}

	/**
	 * Matches each ";name=value" parameter. Group 1 is the name; group 2 is a quoted value or runs
	 * up to whitespace or ';'.
	 */
	private static final Pattern CONTENT_TYPE_PARAM_PATTERN = Pattern
			.compile(";\\s*(\\S+?)\\s*=\\s*(\"[^\"]+\"|[^\\s;]+)");

	/**
	 * Extract the encoding from the content type.
	 * 
	 * @param contentType
	 *            the content type
	 * @return the encoding
	 */
	private static String extractContentTypeEncoding(String contentType) {
		Matcher m = CONTENT_TYPE_PARAM_PATTERN.matcher(contentType);
		while (m.find()) {
			// The parameter name is compared case-sensitively, so "Charset" is not recognised.
			if ("charset".equals(m.group(1))) {
				return StringUtils.strip(m.group(2), "\"");
			}
		}
		return null;
	}

	/**
	 * Replace the value of the charset param in the specified content type.
	 * 
	 * @param contentType
	 *            the content type
	 * @param encoding
	 *            the charset value
	 * @return the content type with the replaced charset value
	 */
	private static String replaceContentTypeEncoding(String contentType,
			String encoding) {
		if (contentType == null) {
			return null;
		}
		StringBuffer s = new StringBuffer();
		boolean replaced = false;
		Matcher m = CONTENT_TYPE_PARAM_PATTERN.matcher(contentType);
		while (m.find()) {
			if ("charset".equals(m.group(1))) {
				m.appendReplacement(s, "; charset=\"" + encoding + "\"");
				replaced = true;
			} else {
				m.appendReplacement(s, m.group(0));
			}
		}
		m.appendTail(s);
		// With no charset parameter present, one is appended at the end.
		if (!replaced) {
			s.append("; charset=\"").append(encoding).append('"');
		}
		return s.toString();
	}

}
