package com.cyderex.web.mvc;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Test helper: a browser-like HTTP client of a module that keeps its cookies.
 */
public final class Browser {

    /** The title of the page that an unactivated module answers to every 21st page request. */
    public static final String LICENCE_PAGE = "<title>Application not activated</title>";

    private final String baseUrl;
    /**
     * ACCEPT_ALL keeps every cookie the server sets, so the session carries over between requests
     * of one Browser but never between two instances.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /** The status of the last answer. */
    public int status;
    /** The headers of the last answer. */
    public Map<String, java.util.List<String>> headers;
    /** Whether a request that the licence page answered is sent again, as a user goes on past it. */
    public boolean passesLicencePage = true;

    /**
     * Constructor.
     * @param server the module server
     */
    public Browser(ModuleServer server) {
        this(server.getUrl());
    }

    /**
     * Constructor.
     * @param baseUrl the URL the paths are relative to
     */
    public Browser(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Sends a request and reads the answer as text.
     * @param method the HTTP method
     * @param path the path and query, from the context root
     * @param body the body, or null
     * @param requestHeaders the headers, as name and value pairs
     * @return the body of the answer
     * @throws Exception if the call fails
     */
    public String send(String method, String path, String body, String... requestHeaders) throws Exception {
        URL url = new URL(baseUrl + (path.startsWith("/") ? path : "/" + path));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so callers can assert the 302 and read the Location header
        // themselves.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // Stored cookies are added before the caller's headers. A caller header of the same name
        // replaces them, because setRequestProperty overwrites.
        for (Map.Entry<String, java.util.List<String>> cookie : cookies.get(url.toURI(), connection.getRequestProperties()).entrySet()) {
            for (String value : cookie.getValue()) {
                connection.addRequestProperty(cookie.getKey(), value);
            }
        }
        // requestHeaders must come in name and value pairs. An odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < requestHeaders.length; i += 2) {
            connection.setRequestProperty(requestHeaders[i], requestHeaders[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        status = connection.getResponseCode();
        headers = connection.getHeaderFields();
        // Cookies are taken from every answer, including redirects and errors, since logins answer
        // with redirects.
        cookies.put(url.toURI(), headers);
        // HttpURLConnection throws from getInputStream for error statuses, so the error stream is
        // read instead. It can be null when there is no body, which yields "".
        InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String answer = input == null ? "" : IOUtils.toString(input, "UTF-8");
        // The same request is sent again, the way a user goes on past the licence page. The status
        // and headers then describe the repeated answer.
        if (passesLicencePage && answer.contains(LICENCE_PAGE)) {
            return send(method, path, body, requestHeaders);
        }
        return answer;
    }

    /**
     * Posts a multipart form.
     * @param path the path, from the context root
     * @param fields the fields, as name and value pairs; a value starting with "@file:" sends a file
     *            of that name whose content is the rest of the value after the next ":"
     * @return the body of the answer
     * @throws Exception if the call fails
     */
    public String postMultipart(String path, String... fields) throws Exception {
        return postMultipart(path, new String[0], fields);
    }

    /**
     * Posts a multipart form with headers.
     * @param path the path, from the context root
     * @param requestHeaders the headers, as name and value pairs
     * @param fields the fields, as in {@link #postMultipart(String, String...)}
     * @return the body of the answer
     * @throws Exception if the call fails
     */
    public String postMultipart(String path, String[] requestHeaders, String... fields) throws Exception {
        // The boundary must not occur in any field value. The nanoTime suffix makes a collision
        // with test data unlikely.
        String boundary = "----wrtest" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--").append(boundary).append("\r\n");
            String value = fields[i + 1];
            if (value.startsWith("@file:")) {
                // The limit of 2 lets the file content contain ":". For example, "@file:a.txt:x:y"
                // sends file "a.txt" with content "x:y". A value with no second ":" throws.
                String[] file = value.substring(6).split(":", 2);
                body.append("Content-Disposition: form-data; name=\"").append(fields[i]).append("\"; filename=\"")
                        .append(file[0]).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(file[1]);
            } else {
                body.append("Content-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(value);
            }
            body.append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        // The multipart Content-Type goes last, so it wins over any Content-Type the caller
        // passed, since send applies headers in order.
        String[] headers = java.util.Arrays.copyOf(requestHeaders, requestHeaders.length + 2);
        headers[requestHeaders.length] = "Content-Type";
        headers[requestHeaders.length + 1] = "multipart/form-data; boundary=" + boundary;
        return send("POST", path, body.toString(), headers);
    }

    /**
     * Gets a page.
     * @param path the path and query, from the context root
     * @param requestHeaders the headers, as name and value pairs
     * @return the body of the answer
     * @throws Exception if the call fails
     */
    public String get(String path, String... requestHeaders) throws Exception {
        return send("GET", path, null, requestHeaders);
    }
}
