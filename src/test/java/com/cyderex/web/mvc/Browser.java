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

    private final String baseUrl;
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /** The status of the last answer. */
    public int status;
    /** The headers of the last answer. */
    public Map<String, java.util.List<String>> headers;

    /**
     * Constructor.
     * @param server the module server
     */
    public Browser(ModuleServer server) {
        this.baseUrl = server.getUrl();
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
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        for (Map.Entry<String, java.util.List<String>> cookie : cookies.get(url.toURI(), connection.getRequestProperties()).entrySet()) {
            for (String value : cookie.getValue()) {
                connection.addRequestProperty(cookie.getKey(), value);
            }
        }
        for (int i = 0; i < requestHeaders.length; i += 2) {
            connection.setRequestProperty(requestHeaders[i], requestHeaders[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        status = connection.getResponseCode();
        headers = connection.getHeaderFields();
        cookies.put(url.toURI(), headers);
        InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return input == null ? "" : IOUtils.toString(input, "UTF-8");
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
