/*
 * Fluent contract for assembling a URI from protocol, host, port, context path, path segments,
 * query parameters and fragment, with optional signing of named parameters. Each setter returns a
 * builder for chaining, and build yields the final string or throws WebException.
 */
package com.cyderex.web.mvc.uri;

import com.cyderex.rtx.security.UriSigner;
import com.cyderex.web.mvc.exceptions.WebException;

import java.util.Map;
import java.util.Set;

public interface UriBuilder {

    UriBuilder setAbsolute(boolean absolute);

    UriBuilder setProtocol(String protocol);

    UriBuilder setHost(String host);

    UriBuilder setPort(int port);

    UriBuilder setHostAbsolute(boolean hostAbsolute);

    UriBuilder setContextPath(String contextPath);

    UriBuilder setPath(String path);

    UriBuilder setPath(String[] path);

    UriBuilder addParameter(String name, Object value);

    UriBuilder addParameters(Map<String, Object> parameters);

    UriBuilder setFragment(String value);

    UriBuilder setSigner(UriSigner signer);

    UriBuilder setSignedParameters(Set<String> names);

    String build() throws WebException;

}
