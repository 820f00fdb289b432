/*
 * Presents a URI string as a request for RequestReader. The constructor strips any scheme and
 * host, the context path and the "#" fragment, then splits the path from the query string. Query
 * parameters are parsed on first access into an unmodifiable map, with each value passed through
 * Requests.deserializeValue. The signer and signed parameter names go to the superclass.
 */
package com.cyderex.web.mvc.uri;

import com.cyderex.rtx.security.Signer;
import com.cyderex.web.mvc.resource.RequestReader;
import com.cyderex.web.mvc.resource.Requests;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;

public class UriReader extends RequestReader {

    private static final Pattern HOST_URI_PATTERN = Pattern
            .compile("^(?:[^:]+://[^/]+)?(/?.*)$");

    private final String path;

    private final String queryString;

    private final URLCodec urlCodec;

    private Map<String, Object> queryStringParams;

    public UriReader(String uri, String contextPath, Signer signer, Set<String> signedParameters,
            URLCodec urlCodec) {
        super(signer, signedParameters, urlCodec);
        if (uri == null) {
            throw new NullPointerException("uri");
        }
        if (urlCodec == null) {
            throw new NullPointerException("urlCodec");
        }
        Matcher m = HOST_URI_PATTERN.matcher(uri);
        String subURI = m.matches() ? m.group(1) : "";
        if (contextPath != null) {
            subURI = StringUtils.removeStart(subURI, contextPath);
        }
        // A leading slash is ensured after removing the context path. Example: with "/app",
        // "/app/x?a=1#top" gives path "/x" and query "a=1", and "?a=1" gives path "/".
        String contextRelativeURI = !subURI.startsWith("/") ? "/" + subURI : subURI;
        String[] fragmentParts = StringUtils.split(contextRelativeURI, "#", 2);
        String[] uriParts = StringUtils.split(fragmentParts[0], "?", 2);
        this.path = uriParts[0];
        this.queryString = uriParts.length > 1 ? uriParts[1] : null;
        this.urlCodec = urlCodec;
    }

    /**
     * Runs once and then reuses the map. Identical raw tokens are parsed only once, while a
     * repeated name with a different value is overwritten by the later token. A token without "="
     * gets "" as its value. Names are URL-decoded but not deserialized, and a decoding failure
     * surfaces as a RuntimeException.
     */
    private void initQueryStringParameters() {
        if (queryStringParams == null) {
            Map<String, Object> queryStringParams = new HashMap<>();
            if (queryString != null) {
                Set<String> readTokens = new HashSet<>();
                String[] queryStringTokens = StringUtils.split(queryString, "&");
                for (int i = 0; i < queryStringTokens.length; i++) {
                    if (!readTokens.contains(queryStringTokens[i])) {
                        try {
                            String[] token = StringUtils.split(queryStringTokens[i], "=", 2);
                            String name = urlCodec.decode(token[0]);
                            Object value = token.length == 2
                                    ? Requests.deserializeValue(urlCodec.decode(token[1])) : "";
                            queryStringParams.put(name, value);
                            readTokens.add(queryStringTokens[i]);
                        } catch (DecoderException e) {
                            throw new RuntimeException("Error decoding parameters", e);
                        }
                    }
                }
            }
            this.queryStringParams = Collections.unmodifiableMap(queryStringParams);
        }
    }

    @Override
    protected String getRequestPath() {
        return path;
    }

    @Override
    protected Collection<String> getParameterNames() {
        initQueryStringParameters();
        return queryStringParams.keySet();
    }

    /**
     * A URI carries no attributes, so only the query parameter names are returned.
     */
    @Override
    protected Collection<String> getParameterAndAttributeNames() {
        return getParameterNames();
    }

    @Override
    protected Object getParameterValue(String name) {
        initQueryStringParameters();
        return queryStringParams.get(name);
    }

}
