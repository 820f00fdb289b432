/*
 * Assembles a URI string from settings collected through chained setters, and build() emits them
 * in a fixed order: scheme, host and port when absolute, then the context path, path segments,
 * query string and fragment. When a signer is set, a RequestSignatureBuilder collects tokens while
 * the query is built: the path if the signer asks for it, plus the chosen parameters. The
 * resulting signature then goes either into the query string or in as a path segment. Keys, values
 * and segments are encoded through the shared FastURLEncoder, and encodePath adds extra escaping
 * for path segments.
 */
package com.cyderex.web.mvc.uri;

import com.cyderex.rtx.security.UriSigner;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.security.RequestSignatureBuilder;
import com.cyderex.web.mvc.security.Signatures;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class DefaultUriBuilder
  implements UriBuilder
{
  /**
   * Query parameter name used when the signature goes into the query string instead of the path.
   */
  private static final String SIGNATURE_PARAM_NAME = "CRC";
  /**
   * Written in place of a null signature when a path position was requested, so the number of
   * segments stays the same.
   */
  private static final String NULL_SIGNATURE_VALUE = "_";
  
  private boolean absolute;
  private String protocol;
  private String host;
  private int port;
  private boolean hostAbsolute;
  private String contextPath;
  private String[] path;
  /**
   * Insertion-ordered, so the query string and the signature tokens follow the order in which
   * parameters were added. Adding a name again replaces its value but keeps its first position.
   */
  private Map<String,Object> parameters;
  private String fragment;
  private UriSigner signer;
  /**
   * Null means every parameter with a serializable value is signed; otherwise only the named keys
   * are signed.
   */
  private Set<String> signedParameters;
  private FastURLEncoder urlEncoder;

  
  public DefaultUriBuilder(FastURLEncoder urlEncoder) {
    path = ArrayUtils.EMPTY_STRING_ARRAY;
    if (urlEncoder == null) {
      throw new NullPointerException(
        "URL encoder is required for building URIs");
    }
    this.urlEncoder = urlEncoder;
    parameters = new LinkedHashMap<String, Object>();
  }
  
  public UriBuilder setAbsolute(boolean absolute) {
    this.absolute = absolute;
    return this;
  }
  
  public UriBuilder setProtocol(String protocol) {
    this.protocol = protocol;
    return this;
  }
  
  public UriBuilder setHost(String host) {
    this.host = host;
    return this;
  }

  public UriBuilder setPort(int port) {
    this.port = port;
    return this;
  }

  public UriBuilder setHostAbsolute(boolean hostAbsolute) {
    this.hostAbsolute = hostAbsolute;
    return this;
  }

  public UriBuilder setContextPath(String contextPath) {
    if (contextPath != null) {
      // Normalises to exactly one leading slash and no trailing one, e.g. "app/" and "/app/" both
      // become "/app". An empty string becomes "/".
      this.contextPath = "/" + StringUtils.strip(contextPath, "/");
    } else {
      this.contextPath = null;
    }
    return this;
  }
  
  public UriBuilder setPath(String path) {
    // Leading and trailing slashes are stripped before splitting, so "/a/b/" gives {"a","b"}. Null
    // or empty input ends up as the empty array.
    return setPath(StringUtils.split(StringUtils.strip(path, "/"), "/"));
  }
  
  public UriBuilder setPath(String[] path) {
    this.path = !ArrayUtils.isEmpty(path) ? path : ArrayUtils.EMPTY_STRING_ARRAY;
    return this;
  }
  
  public UriBuilder addParameter(String name, Object value) {
    parameters.put(name, value);
    return this;
  }
  
  public UriBuilder addParameters(Map<String,Object> params) {
    if (params != null) {
      parameters.putAll(params);
    }
    return this;
  }
  
  public UriBuilder setFragment(String fragment) {
    this.fragment = fragment;
    return this;
  }
  
  public UriBuilder setSigner(UriSigner signer) {
    this.signer = signer;
    return this;
  }

  public UriBuilder setSignedParameters(Set<String> signedParameters) {
    // Copied so that later changes to the caller's set don't alter which parameters get signed.
    this.signedParameters = signedParameters != null ? 
      new HashSet<String>(signedParameters) : null;
    return this;
  }
  
  public String build() throws WebException {
    RequestSignatureBuilder signatureBuilder = null;
    if (signer != null) {
      signatureBuilder = new RequestSignatureBuilder(signer);
    }
    try {
      StringBuffer sb = new StringBuffer(100);
      if (absolute || hostAbsolute) {
        if (absolute) {
          String scheme = StringUtils.defaultIfEmpty(
            protocol, "http").toLowerCase();
          sb.append(scheme);
          sb.append("://");
          sb.append(StringUtils.defaultIfEmpty(host, "localhost"));        
          // The port is added only when Requests.isPortRequired returns true for the lowercased
          // scheme and this port.
          if (Requests.isPortRequired(scheme, port)) {
            sb.append(':');
            sb.append(port);
          }
        }
        if (StringUtils.isEmpty(contextPath)) {
          throw new IllegalStateException("Context path is required for " +
            "absolute and host-absolute URIs");
        }
        sb.append(contextPath);
      }
      if (signatureBuilder != null && signer.signWithPath()) {
        // The token is built from the raw, unencoded segments with a leading slash, e.g. {"a","b"}
        // gives "/a/b" and an empty path gives "/".
        signatureBuilder.addToken('/' + StringUtils.defaultString(
          StringUtils.join(path, "/")));
      }
      StringBuffer queryString = new StringBuffer();
      if (!parameters.isEmpty()) {
        Iterator<Map.Entry<String, Object>> i = 
          parameters.entrySet().iterator();
        while (i.hasNext()) {
          Map.Entry<String, Object> entry = i.next();
          String key = entry.getKey();
          Object value = entry.getValue();
          // Null values, and values that Requests.serializeValue turns into null, are left out of
          // both the query string and the signature.
          if (value != null) {
            String serializedValue = Requests.serializeValue(value);
            if (serializedValue != null) {
              if (signatureBuilder != null && 
                  (signedParameters == null || signedParameters.contains(key))) {
                // The token receives the original value object, not its serialized string.
                signatureBuilder.addToken(key, value);
              }
              // Every pair starts with '&'; the first one is cut off when the query string is
              // appended to the URI.
              queryString.append('&');
              queryString.append(urlEncoder.encode(key));
              queryString.append('=');
              queryString.append(urlEncoder.encode(
                serializedValue));
            }
          }
        }
      }
      if (signatureBuilder != null) {
        String signature = Signatures.toString(signatureBuilder.getSignature());
        int signaturePos = signer.getSignaturePathPosition();
        // a negative position puts the signature in the query string, otherwise it becomes a path segment
        if (signaturePos < 0) {
          for (int i = 0; i < path.length; i++) {
            appendSlash(sb);
            sb.append(encodePath(path[i]));
          }
          if (signature != null) {
            queryString.append('&');
            queryString.append(SIGNATURE_PARAM_NAME);
            queryString.append('=');
            queryString.append(signature);              
          }
        } else {
          for (int i = 0; i < path.length; i++) {
            // The signature is inserted before segment i, e.g. position 1 with {"a","b"} gives
            // "/a/SIG/b", and position 0 gives "/SIG/a/b".
            if (i == signaturePos) {
              appendSlash(sb);
              sb.append(StringUtils.defaultString(signature, 
                NULL_SIGNATURE_VALUE));
            }
            appendSlash(sb);
            sb.append(encodePath(path[i]));
          }
          // A position at or past the end appends the signature last, e.g. position 5 with
          // {"a","b"} gives "/a/b/SIG".
          if (path.length <= signaturePos) {
            appendSlash(sb);
            sb.append(StringUtils.defaultString(signature, 
              NULL_SIGNATURE_VALUE));
          }
        }
      } else {
        for (int i = 0; i < path.length; i++) {
          appendSlash(sb);
          sb.append(encodePath(path[i]));
        }
      }
      if (queryString.length() > 0) {
        sb.append('?');
        sb.append(queryString.substring(1));
      }
      if (!StringUtils.isEmpty(fragment)) {
        sb.append('#');
        sb.append(fragment);
      }
      if (!absolute && !hostAbsolute) {
        // Relative URIs come out without the leading slash, e.g. {"a","b"} with one parameter x=1
        // gives "a/b?x=1".
        return StringUtils.removeStart(sb.toString(), "/");
      } else {
        return sb.toString();
      }
    } catch (Exception e) {
      // Any failure, including encoder errors and the missing context path check, is rethrown as a
      // WebException.
      throw new WebException("An error occurred building the URI", e);
    }
  }

  private void appendSlash(StringBuffer sb) {
    // Skips the slash when the buffer already ends with one, as after a context path of "/", so
    // "//" never appears. On an empty buffer it always adds one.
    if (sb.length() == 0 || sb.charAt(sb.length() - 1) != '/') {
      sb.append('/');
    }
  }
  
  // encodes a path segment, double-encoding slashes and backslashes and using %20 for spaces
  private String encodePath(String path) throws EncoderException {
    path = urlEncoder.encode(path);
    path = StringUtils.replace(path, "%2F", "%252F");
    path = StringUtils.replace(path, "%5C", "%255C");
    // URLCodec writes spaces as '+' and a literal '+' as "%2B", so this replacement only affects
    // encoded spaces.
    return StringUtils.replace(path, "+", "%20");
  }
}
