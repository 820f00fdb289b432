/*
 * Creates UriBuilder instances preset from the current request; protocol, host, port and context
 * path come from Requests helpers, and encoding uses the servlet context's URLCodec. newUriBuilder
 * chooses between relative, host-absolute and fully absolute output from model and configuration
 * flags, wrapping the default builder in ForcingUriBuilder. newSecureRedirectUriBuilder rebuilds
 * the current request's URI on the secure protocol, using the path and query string that
 * URLFragmentsHelper saved on the request.
 */
package com.cyderex.web.mvc.uri;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.QueryStrings;
import com.cyderex.web.mvc.resource.Requests;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;

public final class UriBuilderFactory {

    private UriBuilderFactory() {
    }

    public static UriBuilder newUriBuilder(HttpServletRequest request, RTXManager rtx) throws WebException,
            RTXException {
        // The secure flag mirrors whether the current request is secure.
        return newUriBuilder(request, Requests.isSecure(request), rtx);
    }

    /**
     * Requires a navigation context already stored on the request, since getStatus is called on it
     * directly.
     */
    public static UriBuilder newUriBuilder(HttpServletRequest request, boolean secure, RTXManager rtx)
            throws WebException, RTXException {
        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();
        // getSession() creates a session when the request has none.
        ServletContext sc = request.getSession().getServletContext();
        boolean absolute = rtx.getModelService().getApplicationServerModel().useAbsoluteURL();
        // Host-absolute mode applies only when the model does not ask for fully absolute URLs.
        boolean hostAbsolute = !absolute && rtx.getConfiguration().getBooleanProperty("useHostAbsoluteUrl");
        boolean secureRequest = Requests.isSecure(request);
        if (hostAbsolute) {
            // In host-absolute mode a secure request is never downgraded to a plain protocol.
            secure |= secureRequest;
        }

        // Example: a plain request asking for secure=true with inferProtocolFromRequest false.
        // Neither absolute mode is on, so changingProtocol is true and forcingAbsolute is true,
        // making the URI carry its protocol and host.
        boolean changingProtocol = (secureRequest != secure && !inferProtocolFromRequest(rtx));
        boolean forcingAbsolute =
                !hostAbsolute && (absolute || changingProtocol || status.useAbsoluteUrl());

        // Host-absolute output plus a protocol change throws unless
        // "secure.protocol.switch.enabled" is set.
        if (hostAbsolute && changingProtocol && !isSecureProtocolSwitchEnabled(rtx)) {
            throw new WebException(
                    "Unable to build URIs that change protocol when also limiting them to be host-absolute");
        }

        FastURLEncoder urlEncoder = new FastURLEncoder(WebConstants.URL_CODEC_KEY.get(sc));
        UriBuilder builder = new ForcingUriBuilder(new DefaultUriBuilder(urlEncoder), forcingAbsolute,
                hostAbsolute);
        builder.setProtocol(Requests.getProtocol(secure, sc, request));
        builder.setHost(Requests.getHost(sc, request));
        builder.setPort(Requests.getPort(secure, sc, request));
        builder.setContextPath(Requests.getContextPath(sc, request));
        return builder;
    }

    /**
     * Always absolute and always on the secure protocol and port. Any failure while extracting
     * query parameters is wrapped in WebException.
     */
    public static UriBuilder newSecureRedirectUriBuilder(HttpServletRequest request, RTXManager rtx)
            throws WebException {
        ServletContext sc = request.getSession().getServletContext();
        URLCodec urlCodec = WebConstants.URL_CODEC_KEY.get(sc);
        FastURLEncoder urlEncoder = new FastURLEncoder(urlCodec);
        UriBuilder builder = new DefaultUriBuilder(urlEncoder);
        builder.setAbsolute(true);
        builder.setProtocol(Requests.getProtocol(true, sc, request));
        builder.setHost(Requests.getHost(sc, request));
        builder.setPort(Requests.getPort(true, sc, request));
        builder.setContextPath(Requests.getContextPath(sc, request));
        // Prefers the saved context-relative path and falls back to the servlet path when the
        // attribute is missing or empty.
        String path =
                StringUtils.defaultIfEmpty((String) request.getAttribute(URLFragmentsHelper.ORIGINAL_REQUEST_PATH_KEY),
                        request.getServletPath());
        builder.setPath(path);
        String queryString =
                StringUtils.defaultIfEmpty(
                        (String) request.getAttribute(URLFragmentsHelper.ORIGINAL_QUERY_STRING_KEY),
                        request.getQueryString());
        if (!StringUtils.isBlank(queryString)) {
            try {
                Map<String, Object> params = QueryStrings.extractQueryParameters(queryString, urlCodec);
                builder.addParameters(params);
            } catch (Throwable t) {
                throw new WebException("Unable to extract query string parameters", t);
            }
        }
        return builder;
    }

    /**
     * Plain builder with no request-derived protocol, host, port or context path, for use without
     * a request.
     */
    public static UriBuilder newUriBuilder(ServletContext servletContext) {
        return new DefaultUriBuilder(new FastURLEncoder(WebConstants.URL_CODEC_KEY.get(servletContext)));
    }

    private static boolean isSecureProtocolSwitchEnabled(RTXManager rtx) {
        return rtx.getConfiguration().getBooleanProperty("secure.protocol.switch.enabled");
    }

    private static boolean inferProtocolFromRequest(RTXManager rtx) {
        // Defaults to false when the property is not configured.
        return rtx.getConfiguration().getBooleanProperty("inferProtocolFromRequest", false);
    }

}
