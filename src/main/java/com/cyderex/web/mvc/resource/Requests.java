package com.cyderex.web.mvc.resource;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.log.LogUtils;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.security.SecurityConfig;
import com.cyderex.rtx.security.SeedSignerDecorator;
import com.cyderex.rtx.security.Signer;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.ws.rest.Method;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for servlet requests: protocol, host, port and context path for absolute URLs,
 * value serialization, signers, button detection, debug dumps and static-resource fingerprints. It
 * cannot be instantiated.
 */
public final class Requests
{
   public static final List<Method> DEFAULT_METHODS;
   protected static final String ORIGINAL_REQUEST_PATH_KEY = "com.cyderex.web.mvc.ORIGINAL_SERVLET_PATH";
   protected static final String ORIGINAL_QUERY_STRING_KEY = "com.cyderex.web.mvc.ORIGINAL_QUERY_STRING";
   private static final String HTTP = "http";
   private static final String HTTPS = "https";
   private static final Log LOG = LogFactory.getLog(Requests.class);
   private static final String BUTTON_OLD_PREFIX = "button#";
   private static final String BUTTON_PREFIX = "button:";
   private static final String TRUSTED_REQUEST_INFO_KEY = Requests.class.getName() + ".TRUSTED_REQUEST_INFO_KEY";
   private static final String PATH_FINGERPRINTS_KEY = "com.cyderex.mvc.Requests.PATH_FINGERPRINTS_KEY";

   /**
    * A cached digest together with the resource's last-modified time at the moment it was
    * computed.
    */
   private static final class Fingerprint {
	   final String value;
	   final long lastModified;
	   
	   Fingerprint(String value, long lastModified) {
		   this.value = value;
		   this.lastModified = lastModified;
	   }
   }
   
   /**
    * Default methods in the order GET, POST, PUT, DELETE, exposed as an unmodifiable list.
    */
   static
   {
      List<Method> temp = new ArrayList<Method>();

      temp.add(Method.GET);
      temp.add(Method.POST);
      temp.add(Method.PUT);
      temp.add(Method.DELETE);
      DEFAULT_METHODS = Collections.unmodifiableList(temp);
   }

   private Requests()
   {
      super();
   }

   /**
    * Checks whether the given request was performed through HTTPS or not.
    * 
    * @param request The HTTP request.
    * 
    * @return If the request was performed through HTTPS this method gives <code>true</code> else <code>false</code>.
    */
   public static boolean isSecure(ServletRequest request)
   {
      if (request != null)
      {
         // Either the container's secure flag or an "https" scheme, compared case-insensitively,
         // is enough. A null request gives false.
         if (request.isSecure())
         {
            return true;
         }
         else if (HTTPS.equalsIgnoreCase(request.getScheme()))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Checks whether the HTTPS protocol should be used or not in the given context.
    * 
    * @param secureConnection Whether the secure connection is supported for this page/operation or not.
    * @param servletContext The current servlet context.
    * @param request The HTTP request.
    * 
    * @return If the HTTPS protocol should be used this method gives <code>true</code> else <code>false</code>.
    */
   public static boolean useSecureProtocol(boolean secureConnection, ServletContext servletContext,
         ServletRequest request)
   {
      // Same decision as getProtocol, returned as a boolean.
      if (secureConnection)
      {
         return true;
      }
      else if (WebConstants.RTX_KEY.get(servletContext).getConfiguration()
            .getBooleanProperty("inferProtocolFromRequest", false))
      {
         return isSecure(request);
      }
      else
      {
         return false;
      }
   }


   /**
    * This method returns the appropriated protocol (HTTP or HTTPS) according to the page/operation secure setting and
    * the WebML project's configuration.
    * 
    * @param secureConnection Whether the secure connection is supported for this page/operation or not
    * @param servletContext The current servlet context
    * @param request The http request
    * 
    * @return One of the String: {@value #HTTPS} or {@value #HTTP}.
    */
   public static String getProtocol(boolean secureConnection, ServletContext servletContext, ServletRequest request)
   {
      // && binds tighter than ||. secureConnection alone forces HTTPS; otherwise both the
      // inferProtocolFromRequest flag and a secure request are needed.
      if (secureConnection || inferProtocolFromRequest(WebConstants.RTX_KEY.get(servletContext)) && isSecure(request))
      {
         return HTTPS;
      }
      else
      {
         return HTTP;
      }
   }

   /**
    * Returns the application server name used to build the target absolute URL starting from a relative one. It is
    * obtained checking these sources in that order: application model and trusted request information.
    * 
    * @param servletContext The current servlet context.
    * @param request The http request.
    * 
    * @return The host used by the run-time container.
    * 
    * @throws WebException if the host attribute is absent or cannot be obtained.
    */
   public static String getHost(ServletContext servletContext, ServletRequest request) throws WebException
   {
      try
      {
         // first use the server name in the application model
         ModelService ms = WebConstants.RTX_KEY.get(servletContext).getModelService();
         String hostName = ms.getApplicationServerModel().getServerName();
         // A server name in the application model always wins over anything derived from the
         // request.
         if (!StringUtils.isBlank(hostName))
         {
            return hostName;
         }

         // check whether a trusted 'host' was set
         TrustedRequestInfo tri = getTrustedRequestInfo(request, servletContext);
         if (tri.getTargetOrigin() == null)
         {
            throw new WebException("Unspecified application server-name");
         }
         return tri.getTargetOrigin().getHost();
      }
      catch (WebException e)
      {
         throw e;
      }
      catch (Throwable e)
      {
         throw new WebException("Unable to compute host", e);
      }
   }

   /**
    * Gets the port associated to the specified protocol (HTTPS or HTTP). It is taken from the request, if so
    * configured, or from the application model.
    * 
    * @param secureConnection Whether the secure connection is required or not.
    * @param servletContext The current servlet context.
    * @param request The http request.
    * 
    * @return The port number.
    */
   public static int getPort(boolean secureConnection, ServletContext servletContext, ServletRequest request)
         throws WebException
   {
      try
      {
         RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);

         // When inferring the port, the request's server port is returned as is, regardless of
         // secureConnection or protocol.
         if (inferPortFromRequest(rtx))
         {
            return request.getServerPort();
         }

         boolean secure;
         if (secureConnection)
         {
            secure = true;
         }
         else if (inferProtocolFromRequest(rtx))
         {
            secure = isSecure(request);
         }
         else
         {
            secure = false;
         }

         ModelService ms = WebConstants.RTX_KEY.get(servletContext).getModelService();
         if (secure)
         {
            return ms.getApplicationServerModel().getHttpsPort();
         }
         else
         {
            return ms.getApplicationServerModel().getHttpPort();
         }
      }
      catch (Throwable e)
      {
         throw new WebException("Unable to compute port", e);
      }
   }

   /**
    * Gets the application context path (es: myapp) associated to the current request. It is obtained by the model of the
    * application or by the request.
    * 
    * @param servletContext The current servlet context.
    * @param request The http request.
    * 
    * @return The context path without trailing slash.
    * 
    * @throws WebException if the context path is absent or cannot be obtained.
    */
   public static String getContextPath(ServletContext servletContext, ServletRequest request) throws WebException
   {
      try
      {
         ModelService ms = WebConstants.RTX_KEY.get(servletContext).getModelService();
         String contextPath = ms.getApplicationServerModel().getContextPath();
         // The request's context path is used only when the model gives a blank one. A null
         // request then raises WebException.
         if (StringUtils.isBlank(contextPath))
         {
            if (request instanceof HttpServletRequest)
            {
               contextPath = ((HttpServletRequest) request).getContextPath();
            }
            if (request == null)
            {
               throw new WebException("Missing init parameter 'contextPath'");
            }
         }
         // The trailing slash is removed, e.g. "/app/" becomes "/app".
         return StringUtils.removeEnd(contextPath, "/");
      }
      catch (WebException e)
      {
         throw e;
      }
      catch (Throwable e)
      {
         throw new WebException("Unable to compute context-path", e);
      }
   }

   /**
    * Checks whether the port is required or not according to the protocol.
    * 
    * @param protocol <code>http</code> or <code>https</code> protocol.
    * @param port The port to test.
    * @return <code>false</code> if the port is the standard one (80 or 443) for the given protocol.
    */
   public static boolean isPortRequired(String protocol, int port)
   {
      // The protocol comparison is case-sensitive, so ("HTTP", 80) reports the port as required.
      if (port == 80 && HTTP.equals(protocol))
      {
         return false;
      }
      else if (port == 443 && HTTPS.equals(protocol))
      {
         return false;
      }
      return true;
   }

   public static String serializeValue(Object value)
   {
      // Elements are escaped one by one and joined with '_', so elements x and y give escaped(x) +
      // "_" + escaped(y). Null elements become "". An empty array falls through and returns null,
      // while an empty collection returns "".
      if (value instanceof Object[])
      {
         Object[] values = (Object[]) value;
         if (values.length > 0)
         {
            String[] serializedValues = new String[values.length];
            for (int j = 0; j < serializedValues.length; j++)
            {
               String jValue = ObjectUtils.toString(values[j]);
               serializedValues[j] = QueryStrings.escapeValue(jValue);
            }
            return StringUtils.join(serializedValues, '_');
         }
      }
      else if (value instanceof Collection<?>)
      {
         Collection<?> collection = (Collection<?>) value;
         String[] serializedValues = new String[collection.size()];
         int pos = 0;
         for (Iterator<?> iter = collection.iterator(); iter.hasNext();)
         {
            String iValue = ObjectUtils.toString(iter.next());
            serializedValues[pos] = QueryStrings.escapeValue(iValue);
            pos++;
         }
         return StringUtils.join(serializedValues, '_');
      }
      else if (value != null)
      {
         return QueryStrings.escapeValue(value.toString());
      }

      return null;
   }

   public static Object deserializeValue(String serializedValue)
   {
      if (serializedValue == null)
      {
         return serializedValue;
      }
      String[] unescapedValues = QueryStrings.unescapeValue(serializedValue);

      // A single unescaped value comes back as a String, otherwise as a String[]. A one-element
      // array therefore round-trips as a plain String.
      if (unescapedValues.length == 1)
      {
         return unescapedValues[0];
      }
      return unescapedValues;
   }

   public static Map<String, Object> deserializeRequestParameters(HttpServletRequest request)
   {
      String parameterName;
      Object parameterValue;
      Map<String, Object> deserializedParameters = new HashMap<String, Object>();

      Enumeration<?> parameterNames = request.getParameterNames();
      while (parameterNames.hasMoreElements())
      {
         parameterName = (String) parameterNames.nextElement();
         // getParameter yields only the first value of a multi-valued parameter.
         parameterValue = request.getParameter(parameterName);

         if (parameterValue != null && parameterValue instanceof String)
         {
            deserializedParameters.put(parameterName, deserializeValue((String) parameterValue));
         }
         else
         {
            deserializedParameters.put(parameterName, parameterValue);
         }
      }

      return deserializedParameters;
   }

   /**
    * Validates the application URL provided inside a normal URL by the client side.
    * 
    * @param url The application URL relative to the page/operation context path.
    * @param request The current HTTP request.
    * @param servletContext The current servlet context.
    * 
    * @throws WebSecurityException Thrown if the URL points outside the application.
    */
   public static void validateApplicationUrl(String url, HttpServletRequest request, ServletContext servletContext)
         throws WebSecurityException
   {
      // build context URL
      URL contextUrl;
      String scheme = request.getScheme();
      String contextPath = request.getContextPath();
      TrustedRequestInfo.Origin origin = getTrustedRequestInfo(request, servletContext).getTargetOrigin();
      if (origin == null)
      {
         throw new WebSecurityException("Unspecified application server-name");
      }
      try
      {
         // Scheme and context path come from the request, while host and port come from the
         // trusted origin. A non-numeric origin port makes Integer.parseInt throw
         // NumberFormatException.
         contextUrl = new URL(scheme, origin.getHost(), Integer.parseInt(origin.getPort()), contextPath + "/");
      }
      catch (MalformedURLException e)
      {
         throw new RuntimeException(e);
      }

      if (LOG.isDebugEnabled())
      {
         LOG.debug("Validating application URL " + url + " against context " + contextUrl);
      }

      // validate requested URL
      URL requestedUrl;
      try
      {
         requestedUrl = new URL(contextUrl, url);
      }
      catch (MalformedURLException e)
      {
         LOG.warn("Requested malformed application URL " + url);
         throw new WebSecurityException("Malformed application URL", e);
      }

      // check host
      if (!contextUrl.getHost().equals(requestedUrl.getHost()))
      {
         LOG.warn("Requested invalid application URL " + url);
         throw new WebSecurityException("Invalid application URL");
      }
   }

   /**
    * Gets the trusted request properties for the given request, delegating to the {@link TrustedRequestInfo}
    * constructor and caching the result for the request's duration.
    * 
    * @param request The servlet request.
    * @param servletContext The servlet context.
    * 
    * @return The trusted request properties for the given request.
    * 
    * @throws WebSecurityException If the request contains suspicious values.
    */
   private static TrustedRequestInfo getTrustedRequestInfo(ServletRequest request, ServletContext servletContext)
         throws WebSecurityException
   {
      // The result is stored as a request attribute, so TrustedRequestInfo is built at most once
      // per request and later callers share it.
      TrustedRequestInfo tri = (TrustedRequestInfo) request.getAttribute(TRUSTED_REQUEST_INFO_KEY);
      if (tri == null)
      {
         tri = new TrustedRequestInfo(request, servletContext);
         request.setAttribute(TRUSTED_REQUEST_INFO_KEY, tri);
      }
      return tri;
   }

   /**
    * Obtains a signer to protect the URL digest.
    * 
    * @param request The HTTP request.
    * @param securityConfig The security configuration of the concept.
    * 
    * @return The signer to protect the URL digest.
    */
   public static Signer getSigner(HttpServletRequest request, SecurityConfig securityConfig)
   {
      if (!securityConfig.isEnabled())
      {
         return null;
      }
      // Returns null when security is disabled. With session digests, the seed is the signer's
      // seed (null read as "") followed by the session id, so signatures differ per session.
      Signer signer = securityConfig.getDigestSigner();
      if (securityConfig.isDigestWithSession())
      {
         if (request == null)
         {
            throw new IllegalArgumentException("The given security configuration requires a valid request");
         }
         // getSession() creates a session if the request has none.
         return new SeedSignerDecorator(StringUtils.defaultString(signer.getSeed()) + request.getSession().getId(),
               signer);
      }
      return signer;
   }

   /**
    * Obtains a signer to protect the URL digest starting from the given session id.
    * 
    * @param sessionId The session id.
    * @param securityConfig The security configuration of the concept.
    * 
    * @return The signer to protect the URL digest.
    */
   public static Signer getSigner(String sessionId, SecurityConfig securityConfig)
   {
      if (!securityConfig.isEnabled())
      {
         return null;
      }
      Signer signer = securityConfig.getDigestSigner();
      if (securityConfig.isDigestWithSession())
      {
         if (sessionId == null)
         {
            throw new IllegalArgumentException("The given security configuration requires a valid session id");
         }
         // Same seed rule as the request variant, using the given session id.
         return new SeedSignerDecorator(StringUtils.defaultString(signer.getSeed()) + sessionId, signer);
      }
      return signer;
   }

   /**
    * Gets the locale of the current http request.
    * 
    * @param request The current http request.
    * 
    * @return The locale associated to the current http request.
    */
   public static Locale getLocale(HttpServletRequest request)
   {
      Locale userLocale = null;

      // A locale in the navigation context takes precedence over the container's locale.
      NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
      if (context != null)
      {
         // try to read the locale from the navigation context
         userLocale = WebConstants.LOCALE_KEY.get(context);
      }

      if (userLocale == null)
      {
         // use the locale supplied by the container
         userLocale = request.getLocale();
      }

      return userLocale;
   }

   /**
    * Returns the IP address of the remote host that made this request. If this request is part of a session, is also
    * returned the id of the session.
    * 
    * @param request The current HTTP request.
    * 
    * @return IP address of remote host (and session id).
    */
   public static String getRemoteAddress(HttpServletRequest request)
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append(StringUtils.defaultString(request.getRemoteAddr()));
      HttpSession session = request.getSession(false);
      if (session != null)
      {
         buffer.append(',');
         buffer.append(session.getId());
      }
      return buffer.toString();
   }

   public static String getRequestAttributeOrParameter(HttpServletRequest request, String name)
   {
      // The attribute takes precedence over the parameter. The result is never null; "" means
      // neither is present.
      String currentValue = BeanHelper.asString(request.getAttribute(name));
      if (currentValue == null)
      {
         currentValue = BeanHelper.asString(request.getParameter(name));
      }
      if (currentValue == null)
      {
         return "";
      }
      else
      {
         return currentValue;
      }
   }

   public static void setAttributes(ServletRequest request, Map<String, Object> attributes) throws WebException
   {
      Iterator<Map.Entry<String, Object>> iter = attributes.entrySet().iterator();
      while (iter.hasNext())
      {
         Map.Entry<String, Object> entry = iter.next();
         // Entries with null keys are skipped. A null value removes an existing attribute instead
         // of storing null.
         if (entry.getKey() != null)
         {
            try
            {
               if (entry.getValue() != null)
               {
                  request.setAttribute(entry.getKey(), entry.getValue());
               }
               else if (request.getAttribute(entry.getKey()) != null)
               {
                  request.removeAttribute(entry.getKey());
               }
            }
            catch (Exception e)
            {
               throw new WebException("Unable to set request attribute " + entry.getKey() + "=" + entry.getValue(), e);
            }
         }
      }
   }

   /**
    * Gets the identifier of the clicked button, if present. This method supports both the old button prefix (#) and the
    * new one (:).
    * 
    * @param request The http request to scan.
    * 
    * @return The identifier of the navigated link.
    */
   public static String getNavigatedLinkId(HttpServletRequest request)
   {
      // Lookup order: attribute or parameter name with the ':' prefix, then the '#' prefix, then
      // the "link" parameter, then the "link" attribute.
      String linkId = getParameterStartingWith(BUTTON_PREFIX, request);
      if (linkId == null)
      {
         linkId = getParameterStartingWith(BUTTON_OLD_PREFIX, request);
      }
      if (linkId == null)
      {
         linkId = request.getParameter("link");
         if (linkId == null)
         {
            linkId = BeanHelper.asString(request.getAttribute("link"));
         }
      }
      // For example, "button:save_3" becomes "button:save" and then "save". A leading underscore
      // (index 0) is not cut.
      if (linkId != null && linkId.indexOf("_") > 0)
      {
         // keep only the part before the first underscore
         linkId = StringUtils.substringBefore(linkId, "_");
      }
      linkId = StringUtils.removeStart(linkId, BUTTON_PREFIX);
      linkId = StringUtils.removeStart(linkId, BUTTON_OLD_PREFIX);

      // An empty identifier is reported as null.
      linkId = StringUtils.defaultIfEmpty(linkId, null);
      return linkId;
   }

   /**
    * Scans the request attributes then the parameters to find an entry starting with an attribute name which match the
    * given prefix.
    * 
    * @param prefix The prefix to match.
    * @param request The HTTP request to scan.
    * 
    * @return The attribute/parameter which match the given prefix.
    */
   private static String getParameterStartingWith(String prefix, HttpServletRequest request)
   {
      // Attribute names are scanned before parameter names; the first match in enumeration order
      // wins.
      Enumeration<?> attrNames = request.getAttributeNames();
      while (attrNames.hasMoreElements())
      {
         String attrName = (String) attrNames.nextElement();
         if (attrName.startsWith(prefix))
         {
            return attrName;
         }
      }

      Enumeration<?> paramNames = request.getParameterNames();
      while (paramNames.hasMoreElements())
      {
         String paramName = (String) paramNames.nextElement();
         if (paramName.startsWith(prefix))
         {
            // Image submit buttons send "name.x" and "name.y" coordinates. The suffix is dropped
            // so both map to the button name. Only parameter names get this treatment.
            if (paramName.endsWith(".x") || paramName.endsWith(".y"))
            {
               return paramName.substring(0, paramName.length() - 2);
            }
            return paramName;
         }
      }

      return null;
   }

   /**
    * Generates a full dump of the http request, including request headers, request attributes and request
    * parameters.
    * 
    * @param request The http request.
    * 
    * @return The full dump of the http request.
    */
   public static String toString(HttpServletRequest request)
   {
      StringBuilder sb = new StringBuilder();
      sb.append("hashCode=").append(request.toString());
      sb.append("\nencoding=").append(request.getCharacterEncoding());
      sb.append("\nscheme=").append(request.getScheme());
      sb.append("\nremoteHost=").append(request.getRemoteHost());
      sb.append("\nremotePort=").append(request.getRemotePort());
      sb.append("\ncontextPath=").append(request.getContextPath());
      sb.append("\nservletPath=").append(request.getServletPath());
      sb.append("=== REQUEST HEADERS ===");
      List<String> names = new ArrayList<String>();
      names.addAll(EnumerationUtils.toList(request.getHeaderNames()));
      // Names are sorted case-insensitively so dumps are stable and comparable.
      Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
      for (String name : names)
      {
         sb.append('\n').append(name).append('=').append(request.getHeader(name));
      }
      sb.append("\n=== REQUEST ATTRIBUTES ===");
      names = new ArrayList<String>();
      names.addAll(EnumerationUtils.toList(request.getAttributeNames()));
      Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
      for (String name : names)
      {
         Object value = request.getAttribute(name);
         sb.append('\n').append(name).append('=').append(LogUtils.toLoggableMessage(value, Integer.MAX_VALUE));
      }
      sb.append("\n=== REQUEST PARAMETERS ===");
      names = new ArrayList<String>();
      names.addAll(EnumerationUtils.toList(request.getParameterNames()));
      Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
      for (String name : names)
      {
         Object value = request.getParameterMap().get(name);
         sb.append('\n').append(name).append('=').append(LogUtils.toLoggableMessage(value, Integer.MAX_VALUE));
      }
      return sb.toString();
   }

   /**
    * Generates a full dump of the http session.
    * 
    * @param session The http session.
    * 
    * @return The full dump of the http session.
    */
   public static String toString(HttpSession session)
   {
      StringBuilder sb = new StringBuilder();
      sb.append("id=").append(session.getId());
      sb.append("\nhashCode=").append(session.toString());
      sb.append("\n=== SESSION ATTRIBUTES ===");
      List<String> names = new ArrayList<String>();
      names.addAll(EnumerationUtils.toList(session.getAttributeNames()));
      Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
      for (String name : names)
      {
         Object value = session.getAttribute(name);
         sb.append('\n').append(name).append('=').append(LogUtils.toLoggableMessage(value, Integer.MAX_VALUE));
      }
      return sb.toString();
   }

   /**
    * Generates a full dump of the servlet context.
    * 
    * @param context The servlet context.
    * 
    * @return The full dump of the servlet context.
    */
   public static String toString(ServletContext context)
   {
      StringBuilder sb = new StringBuilder();
      sb.append("\nhashCode=").append(context.toString());
      sb.append("\n=== SERVLET CONTEXT ATTRIBUTES ===");
      List<String> names = new ArrayList<String>();
      names.addAll(EnumerationUtils.toList(context.getAttributeNames()));
      Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
      for (String name : names)
      {
         Object value = context.getAttribute(name);
         sb.append('\n').append(name).append('=').append(LogUtils.toLoggableMessage(value, Integer.MAX_VALUE));
      }
      return sb.toString();
   }

   /**
    * Determines if a given request is gzip-encoded or not.
    * 
    * @param request The ServletRequest to test.
    * 
    * @return true if the request is gzip-encoded false otherwise.
    */
   public static boolean isGZip(ServletRequest request)
   {
      if (request instanceof HttpServletRequest)
      {
         // This is a substring match, so any Content-Encoding containing "gzip" counts. A missing
         // header gives false.
         return StringUtils.contains(((HttpServletRequest)request).getHeader("Content-Encoding"), "gzip");
      }
      return false;
   }

   /**
    * Determines if a given client accept response when it's gzip-encoded or not.
    * 
    * @param request The ServletRequest to test.
    * 
    * @return true if the client accept response when it's gzip-encoded, false otherwise.
    */
   public static boolean isGZipAccepted(ServletRequest request)
   {
      if (request instanceof HttpServletRequest)
      {
         // Same substring rule applied to Accept-Encoding.
         return StringUtils.contains(((HttpServletRequest)request).getHeader("Accept-Encoding"), "gzip");
      }
      return false;
   }

   /**
    * Checks if the current request is boxed or not
    * @param navigationContext The current navigation context.
    * @param request The current http request.
    * @param rtx The run-time manager.
    * @return <code>true</code> if the request is boxed.
    * @throws RTXException If the navigation context or the model cannot be read.
    */
   public static boolean isBoxedRequest(NavigationContext navigationContext, HttpServletRequest request, RTXManager rtx)
         throws RTXException
   {
      String boxedValue = getRequestAttributeOrParameter(request, "boxed");
      // An empty attribute or parameter falls back to the navigation context, then to the project
      // property. Any non-empty value, even "false", counts as boxed.
      if (StringUtils.isEmpty(boxedValue))
      {
         boxedValue = navigationContext.getString("boxed", Scope.REQUEST);
      }
      //If is not boxed, fall back to the implicit top window project property
      if (StringUtils.isEmpty(boxedValue) && !StringUtils.isBlank(rtx.getModelService().getProjectProperty("ajaxImplicitTopWindow")))
      {
         boxedValue = "true";
      }
      return !StringUtils.isEmpty(boxedValue);
   }

   public static void addResourceFingerprint(UriBuilder uriBuilder, String path, HttpServletRequest request) {
      // getSession() creates a session when none exists, so a sessionless request starts one here.
      ServletContext servletContext = request.getSession().getServletContext();
		RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);
      String fingerprint = getResourceFingerprint(path, request);
      if (fingerprint == null) {
    	  return;
      }
      // The default "query" appends parameter "s". "path" rewrites the URI, e.g. "/js/app.js"
      // becomes "/wr-static/<fingerprint>/js/app.js". Any other value leaves the URI unchanged.
      String fingerprintPosition = rtx.getConfiguration().getStringProperty("fingerprintPosition", "query");
      if ("query".equals(fingerprintPosition)) {
         uriBuilder.addParameter("s", fingerprint);
      } else if ("path".equals(fingerprintPosition)) {
         uriBuilder.setPath("/wr-static/" + fingerprint + "/" + StringUtils.strip(path, "/"));
      }
   }

   public static String getResourceFingerprint(String path, HttpServletRequest request) {
      // Leading and trailing slashes are stripped, so "/js/app.js/" and "js/app.js" share one
      // cache key. The resource is then looked up with exactly one leading slash.
      path = StringUtils.strip(path, "/");
      if (!isFingerprintedPath(path, request)) {
         return null;
      }
      
      ServletContext servletContext = request.getSession().getServletContext();
      URL resource;
      try {
         // A malformed path, a missing resource or a failed open all give null, so the URI is left
         // without a fingerprint.
         resource = servletContext.getResource('/' + path);
      } catch (MalformedURLException e) {
         resource = null;
      }
      if (resource == null) {
         return null;
      }
      URLConnection resourceConn;
      try {
         resourceConn = resource.openConnection();
      } catch (IOException e) {
         return null;
      }

      // All fingerprint lookups share one lock on this constant. The cache is a plain HashMap kept
      // in the servlet context, so every read and write of it must stay inside this block.
      synchronized (PATH_FINGERPRINTS_KEY) {
         Map<String,Fingerprint> cache = (Map<String,Fingerprint>) servletContext.getAttribute(PATH_FINGERPRINTS_KEY);
         if (cache == null) {
            servletContext.setAttribute(PATH_FINGERPRINTS_KEY, cache = new HashMap<String,Fingerprint>());
         }
         Fingerprint fingerprint = cache.get(path);
         
         // A cached fingerprint is reused while the resource's last-modified time is not newer
         // than the one recorded. A newer time drops the entry and forces a recompute. An equal or
         // older time, including 0 when unknown, keeps the cached value.
         if (fingerprint != null && resourceConn.getLastModified() > fingerprint.lastModified) {
            cache.remove(path);
            fingerprint = null;
         }
         
         if (fingerprint == null) {
            // Reads the whole resource content to digest it.
            fingerprint = computeFingerprint(resourceConn);
         } else {
            // getLastModified opened the resource: close it
            try {
               IOUtils.closeQuietly(resourceConn.getInputStream());
            } catch (IOException e) {
               // nothing was opened
            }
         }
         
         // A null fingerprint is never cached, so a resource that failed to read is retried on the
         // next call.
         if (fingerprint != null) {
        	 cache.put(path, fingerprint);
         } else {
            return null;
         }
         
         return fingerprint.value;
      }
   }

private static boolean isFingerprintedPath(String path, HttpServletRequest request) {
   ServletContext servletContext = request.getSession().getServletContext();
	RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);
   // Fingerprinting is on unless the configuration turns it off.
   boolean fingerprintEnabled = rtx.getConfiguration().getBooleanProperty("fingerprintEnabled", true);
   if (!fingerprintEnabled) {
      return false;
   }
   String[] tokens = StringUtils.split(path, '/');
   // Only paths with at least two segments whose first segment is not "WEB-INF" are fingerprinted.
   // For example, "js/app.js" qualifies, but "app.js" and "WEB-INF/x.jsp" do not. The comparison
   // is case-sensitive.
   if (tokens.length > 1 && !"WEB-INF".equals(tokens[0])) {
      return true;
   }
   return false;
}

   /**
    * Computes the fingerprint of the given resource as the URL-safe Base64 encoding of its MD5 digest.
    * @param resourceConn The resource URL connection.
    * @return The computed fingerprint, or <code>null</code>
    */
   private static Fingerprint computeFingerprint(URLConnection resourceConn) {
      byte[] md5;
      try {
    	  InputStream in = null;
    	 try {
			 in = resourceConn.getInputStream();
			 md5 = DigestUtils.md5(in);
		 } finally {
			 IOUtils.closeQuietly(in);
		 }
	  } catch (Exception e) {
		 return null;
	  }
      
      try {
		 // A 16-byte MD5 gives 24 Base64 characters ending in "=="; stripping leaves 22. Each '/'
		 // becomes '-' and each '+' becomes '_'. ISO-8859-1 is enough because Base64 output is
		 // ASCII.
		 String value = StringUtils.replaceChars(
					StringUtils.strip(new String(Base64.encodeBase64(md5), "ISO-8859-1"), "="),
					"/+", "-_" );
	    // This timestamp is taken after the digest and is the one compared on later lookups.
	    long lastModified = resourceConn.getLastModified();
		 return new Fingerprint(value, lastModified);
      } catch (Exception e) {
		  return null;
	  }
   }

   private static boolean inferProtocolFromRequest(RTXManager rtx)
   {
      return rtx.getConfiguration().getBooleanProperty("inferProtocolFromRequest", false);
   }

   private static boolean inferPortFromRequest(RTXManager rtx)
   {
      return rtx.getConfiguration().getBooleanProperty("inferPortFromRequest", false);
   }

}
