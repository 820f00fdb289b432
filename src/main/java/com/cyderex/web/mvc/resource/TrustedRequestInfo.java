/*
 * Works out where an HTTP request says it comes from and which host it is addressed to, each as a
 * host and port pair, and rejects requests whose target host is not accepted. The constructor
 * takes the source origin from the Origin and Referer headers, and the target origin from
 * X-Forwarded-Host or Host. When a target is found, it checks the target host against the loopback
 * names, the local endpoint and a whitelist kept in the servlet context. Requests that are not
 * HTTP requests get null for both origins and are not checked. A missing port defaults to "80".
 */
package com.cyderex.web.mvc.resource;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.exceptions.WebSecurityException;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

final class TrustedRequestInfo
{
  private static final Log LOG = LogFactory.getLog(TrustedRequestInfo.class);

  private final Origin sourceOrigin;
  private final Origin targetOrigin;

  TrustedRequestInfo(
    final ServletRequest request, final ServletContext servletContext)
    throws WebSecurityException
  {
    // Both parsers read HTTP headers, so any other request type leaves both origins null.
    if (request instanceof HttpServletRequest)
    {
      sourceOrigin = determineSourceOrigin((HttpServletRequest) request);
      targetOrigin = determineTargetOrigin((HttpServletRequest) request);
    }
    else
    {
      sourceOrigin = null;
      targetOrigin = null;
    }

    // With no usable host header the target is null, the host check is skipped and construction
    // succeeds.
    if (targetOrigin != null)
    {
      validateTargetHost(
        targetOrigin.getHost(), request, servletContext);
    }
  }

  private static Origin determineSourceOrigin(final HttpServletRequest request)
  {
    Origin originRequestOrigin = null;
    final String originString = request.getHeader("Origin");
    if (originString != null)
    {
      if (originString.length() <= 0)
      {
        // An empty Origin header yields no source origin
        return null;
      }

      originRequestOrigin = parseOriginHeader(originString);
      if (originRequestOrigin == null)
      {
        // Just reject
        return null;
      }
    }

    Origin refererRequestOrigin = null;
    final String refererString = request.getHeader("Referer");
    if (refererString != null)
    {
      final Referer testRefererRequest = parseRefererHeader(refererString);
      if (testRefererRequest == null)
      {
        // Just reject
        return null;
      }

      // A relative Referer such as "/page" parses with no origin, so it adds nothing rather than
      // rejecting the request.
      if (testRefererRequest.origin != null)
      {
        refererRequestOrigin = testRefererRequest.origin;
      }
    }

    if (originRequestOrigin != null)
    {
      if (refererRequestOrigin != null)
      {
        if (!originRequestOrigin.equals(refererRequestOrigin))
        {
          return null;
        }
      }

      return originRequestOrigin;
    }

    if (refererRequestOrigin != null)
    {
      return refererRequestOrigin;
    }

    return null;
  }

  private static Origin determineTargetOrigin(final HttpServletRequest request)
  {
    // X-Forwarded-Host takes precedence over Host when both are sent.
    String hostString = request.getHeader("X-Forwarded-Host");
    if (hostString == null)
    {
      hostString = request.getHeader("Host");
    }

    if (hostString == null)
    {
      return null;
    }

    final Origin testHostOrigin = parseHostHeader(hostString);
    if (testHostOrigin == null)
    {
      // Just reject
      return null;
    }

    return testHostOrigin;
  }

  /**
   * Checks are tried in order (servlet-context override, loopback names, the request's local name
   * or address, whitelist), and the first match returns. Only the host is compared; the port is
   * ignored.
   */
  private static void validateTargetHost(
    final String targetHost,
    final ServletRequest request, final ServletContext servletContext)
    throws WebSecurityException
  {
    // A TRUE value stored under this servlet-context key accepts every target host.
    if (Boolean.TRUE.equals(
      WebConstants.HOST_ALWAYS_ALLOWED_KEY.get(servletContext)))
    {
      return;
    }

    LOG.debug("Validating target host " + targetHost);

    if ("localhost".equals(targetHost) || "127.0.0.1".equals(targetHost))
    {
      return;
    }

    final String requestLocalName = request.getLocalName();
    final String requestLocalAddr = request.getLocalAddr();

    LOG.debug(
      "Validating against request local endpoint: " +
      requestLocalName + "/" + requestLocalAddr);

    if (requestLocalName.equals(targetHost) ||
      requestLocalAddr.equals(targetHost))
    {
      return;
    }

    LOG.debug("Validating against whitelist");

    final Set<String> whitelisted =
      WebConstants.HOST_WHITELIST_KEY.get(servletContext);
    // Membership is an exact, case-sensitive string match on the host.
    if (whitelisted.contains(targetHost))
    {
      return;
    }

    LOG.warn(
      "Validation failed for target host " + targetHost);
    throw new WebSecurityException(
      "Invalid request target host");
  }

  private static final Pattern ORIGIN_HEADER_PATTERN =
    Pattern.compile("^.+?://(.+?)(?::(\\d+))?$");

  private static Origin parseOriginHeader(final String s)
  {
    final Matcher matcher = ORIGIN_HEADER_PATTERN.matcher(s);
    if (matcher.matches())
    {
      return new Origin(
        matcher.group(1), StringUtils.defaultIfEmpty(matcher.group(2), "80"));
    }
    else
    {
      return null;
    }
  }

  /**
   * Separates "parsed, but no absolute origin" (origin null) from "failed to parse", which is a
   * null Referer.
   */
  private static final class Referer
  {
    final Origin origin;

    Referer(final Origin origin)
    {
      this.origin = origin;
    }
  }

  private static final Pattern REFERER_HEADER_PATTERN =
    Pattern.compile("^(?:.+?://(.+?)(?::(\\d+))?)?/.*$");

  private static Referer parseRefererHeader(final String s)
  {
    final Matcher matcher = REFERER_HEADER_PATTERN.matcher(s);
    if (matcher.matches())
    {
      Origin origin = null;
      if (matcher.group(1) != null)
      {
        origin = new Origin(
          matcher.group(1), StringUtils.defaultIfEmpty(matcher.group(2), "80"));
      }
      return new Referer(origin);
    }
    else
    {
      return null;
    }
  }

  /**
   * "example.org:8080" gives example.org and 8080. "example.org" gives example.org and the default
   * "80".
   */
  private static final Pattern HOST_HEADER_PATTERN =
    Pattern.compile("^(.+?)(?::(\\d+))?$");

  private static Origin parseHostHeader(final String s)
  {
    final Matcher matcher = HOST_HEADER_PATTERN.matcher(s);
    if (matcher.matches())
    {
      return new Origin(
        matcher.group(1), StringUtils.defaultIfEmpty(matcher.group(2), "80"));
    }
    else
    {
      return null;
    }
  }

  public Origin getSourceOrigin()
  {
    return sourceOrigin;
  }

  public Origin getTargetOrigin()
  {
    return targetOrigin;
  }

  /**
   * Immutable host and port strings, neither null. Equality uses both. Hashing on host alone
   * agrees with equals, because equal origins share a host.
   */
  public static final class Origin
  {
    private final String host;
    private final String port;

    /**
     * Private, so instances come only from this class's header parsers.
     */
    private Origin(final String host, final String port)
    {
      if (host == null || port == null)
      {
        throw new NullPointerException();
      }

      this.host = host;
      this.port = port;
    }

    public String getHost()
    {
      return host;
    }

    final String getPort()
    {
      return port;
    }

    @Override
    public boolean equals(final Object obj)
    {
      if (obj == this)
      {
        return true;
      }

      if (!(obj instanceof Origin))
      {
        return false;
      }

      final Origin that = (Origin) obj;
      if (this.host.equals(that.host) && this.port.equals(that.port))
      {
        return true;
      }

      return false;
    }

    @Override
    public int hashCode()
    {
      return host.hashCode();
    }

    @Override
    public String toString()
    {
      return host + ":" + port;
    }
  }
}
