/*
 * Writes a resource URL into the page output. computeURL returns unchanged any absolute path
 * outside the application's base URI. Other paths are rebuilt with their query parameters and a
 * resource fingerprint; this includes in-application absolute paths, which first have the base
 * stripped. The rebuilt URL is absolute when the base was stripped or the request is boxed.
 * doStartTag then applies the response's URL encoding and, unless turned off, XML escaping.
 */
package com.cyderex.web.mvc.tags;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;
import com.cyderex.web.mvc.uri.UriReader;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Writes the encoded URL of a resource.
 */
public class ResourceTag
extends TagSupport {

  private static final long serialVersionUID = -6997565293909994554L;

  private static final Pattern ABSOLUTE_PATH_PATTERN = Pattern.compile(
    "^(?:/|[^:]*?://).+$");

  private String path;

  private boolean escapeXML = true;

  /**
   * Rejects null and blank paths when set, so doStartTag can assume a non-blank path.
   */
  public void setPath(String path) {
    if (path == null) {
      throw new NullPointerException("path");
    }
    if (StringUtils.isBlank(path)) {
      throw new IllegalArgumentException("Path is empty or blank");
    }
    this.path = path;
  }

  public void setEscapeXml(boolean escapeXML) {
    this.escapeXML = escapeXML;
  }

  public int doStartTag() throws JspException {
    HttpServletResponse response =
      (HttpServletResponse) pageContext.getResponse();
    final String url = computeURL(path, pageContext);
    String urlString = escapeXML ? StringEscapeUtils.escapeXml(
      response.encodeURL(url)) : response.encodeURL(url);
    try {
      pageContext.getOut().write(urlString);
    } catch (IOException e) {
      throw new JspException(e);
    }
    return SKIP_BODY;
  }

  private static String computeURL(String path, PageContext pageContext)
  throws JspException {
    HttpServletRequest request =
      (HttpServletRequest) pageContext.getRequest();
    RTXManager rtx = WebConstants.RTX_KEY.get(pageContext.getServletContext());
    boolean absolute = false;
    if (ABSOLUTE_PATH_PATTERN.matcher(path).matches()) {
        String baseURI;
        try {
            String temp = UriBuilderFactory.newUriBuilder(request, rtx)
                .setPath("/")
                .setAbsolute(true)
                .build();
            baseURI = temp.endsWith("/") ? temp : (temp + '/');
        } catch (Exception e) {
            throw new JspException("Error building base URI", e);
        }
        if (path.startsWith(baseURI)) {
            path = StringUtils.removeStart(path, baseURI);
            absolute = true;
        } else {
            return path;
        }
    }
    Map<String, Object> params;
    // Query parameters are parsed into a map and the query is cut off, so the builder adds them
    // back: "a.js?v=1" becomes path "a.js" with parameter v.
    if (path.indexOf("?") >= 0) {
        URLCodec urlCodec = WebConstants.URL_CODEC_KEY.get(pageContext.getServletContext());
        try {
            params = new UriReader(path, null, null, null, urlCodec).extractParameters();
        } catch (WebSecurityException e) {
            // A security exception from parsing is rethrown as AssertionError, an Error rather
            // than a JspException.
            throw new AssertionError(e);
        }
        path = StringUtils.substringBefore(path, "?");
    } else {
        params = Collections.emptyMap();
    }
    final ScopedContext requestContext =
      WebConstants.NAVIGATION_CONTEXT_KEY.get(pageContext.getRequest()).getRequestContext();
    String boxedAppName = (String) requestContext.get("boxed");
    boolean boxed = !StringUtils.isEmpty(boxedAppName);
    try {
      UriBuilder uri = UriBuilderFactory.newUriBuilder(
        (HttpServletRequest) pageContext.getRequest(), rtx
      );
      // Boxed requests always get absolute URLs, even for relative paths.
      uri.setAbsolute(absolute || boxed);
      uri.setPath(path);
      uri.addParameters(params);
      Requests.addResourceFingerprint(uri, path, request);
      return uri.build();
    } catch (Exception e) {
      throw new JspException("Error building URI",
        e);
    }
  }
}
