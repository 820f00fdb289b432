/*
 * Keeps selected session-context parameters in browser cookies and reads them back, alongside an
 * application session id cookie and a one-shot callback cookie. Each configured cookie storage
 * provider names a cookie, an optional encryption key, a timeout and a domain, and
 * getSessionParametersByCookie groups the model's session parameters by the provider that stores
 * them. updateCookies serialises those parameters through CookieContent into the cookie, and
 * readCookies copies them back into the SessionContext once per request. Cookies added during a
 * request are also kept in a request attribute map, so getCookie sees them before the response is
 * committed.
 */
package com.cyderex.web.mvc.session;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.SessionParameter;
import com.cyderex.rtx.security.AccessibleModules;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.SessionContextProvider;
import com.cyderex.web.mvc.exceptions.WebException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public final class CookiesHelper {

	private static final Log LOG = LogFactory.getLog(CookiesHelper.class);
	
	public static final String USER_CHANGED_BY_COOKIES_KEY = "com.cyderex.mvc.USER_CHANGED_BY_COOKIES";
	public static final String APP_SESSION_ID_COOKIE_NAME = "APPSESSIONID";

	private static final String DEFAULT_COOKIE_STORAGE_PROVIDER_ID = "userCredentials";
	private static final String ENCODING = "ISO-8859-1";
	private static final String TEMP_COOKIE_MAP_KEY = "com.cyderex.web.mvc.COOKIES";
	private static final String COOKIES_READ_KEY = "com.cyderex.web.mvc.COOKIES_READ";
	private static final String TIMEOUT_COOKIE_KEY = "TO";
	private static final String FORCE_TIMEOUT_COOKIE_KEY = "FT";
	/**
	 * Maps the built-in user, role, language and country parameter ids to the short entry keys
	 * written inside the cookie; any other parameter is stored under its own name.
	 */
	private static final Map<String,String> CTX_PARAM_TO_COOKIE_KEY_MAPPING;
	static {
		Map<String,String> temp = new HashMap<String,String>();
		temp.put("UserCtxParam","U");
		temp.put("RoleCtxParam","G");
		temp.put("LanguageISOCtxParam","L");
		temp.put("CountryISOCtxParam","C");
		CTX_PARAM_TO_COOKIE_KEY_MAPPING = Collections.unmodifiableMap(temp);
	}
	
	
	private CookiesHelper() {	
	}

	/**
	 * Cookies added earlier in this request take priority over those the browser sent, so a value
	 * just written is what later reads see. Returns null when neither source has the name.
	 */
	public static Cookie getCookie(HttpServletRequest request, final String cookieName) {
		Map<String,Cookie> tempCookies = (Map<String,Cookie>) request.getAttribute(TEMP_COOKIE_MAP_KEY);
		Cookie cookie = tempCookies != null ? tempCookies.get(cookieName) : null;
		if (cookie != null) {
			return cookie;
		}
		Cookie[] cookies = request.getCookies();
		if (!ArrayUtils.isEmpty(cookies)) {
			for (int i=0; i<cookies.length; i++) {
				if (cookieName.equals(cookies[i].getName())) {
					return cookies[i];
				}
			}
		} else {
			return null;
		}
		return null;
	}

	public static void addCookie(Cookie cookie, HttpServletRequest request, HttpServletResponse response) {
		response.addCookie(cookie);
		// If response is not commited cookies will be accessible from the container only when the response is commited, so we
		// have to store them explicitly in a temporary map to make them available to readCookies method
		Map<String,Cookie> tempCookies = (Map<String,Cookie>) request.getAttribute(TEMP_COOKIE_MAP_KEY);
		if (tempCookies == null) {
			tempCookies = new HashMap<String, Cookie>();
			request.setAttribute(TEMP_COOKIE_MAP_KEY, tempCookies);
		}
		// Keyed by name, so a later cookie with the same name replaces an earlier one in the
		// lookup map, although both were added to the response.
		tempCookies.put(cookie.getName(), cookie);
	}

	/**
	 * Session id cookies are stored raw by setApplicationSessionIdCookie, so only other cookies go
	 * through the URL and Base64 decoding. Any failure, including a missing cookie, ends in a null
	 * result.
	 */
	public static String getCookieValue(HttpServletRequest request, String cookieName) {
		try {
			Cookie cookie = getCookie(request, cookieName);
			if (cookieName.startsWith(APP_SESSION_ID_COOKIE_NAME)) {
				return cookie.getValue();
			} else {
				return decodeValue(cookie.getValue());
			}
		} catch (Exception e) {
			new RTXException("Unable to read the wrSessionId from cookies", e);
		}
		return null;
	}


	/**
	 * Each provider's cookie is overwritten with max age 0 so the browser drops it; the same
	 * domain and path are applied because a browser only replaces a cookie that matches on name,
	 * domain and path.
	 */
	public static void invalidateCookies(HttpServletRequest request, HttpServletResponse response, RTXManager rtx) throws WebException {
		try {
			for (Map<String,String> info : rtx.getModelService().getServiceDataProviderInfosByType("CookieStorageProvider")) {
				final String cookieName = info.get("cookieName");
				Cookie cookie = getCookie(request, cookieName);
				if (cookie != null) {
					cookie.setMaxAge(0);
					cookie.setValue("_BLANK_");
					setDomainAndPath(cookie, info, request, rtx);
					addCookie(cookie, request, response);
				}
			}
		} catch (Exception e) {
			throw new WebException("Unable to invalidate cookies", e);
		}
	}

	public static void setCookiesTimeout(int timeout, HttpServletRequest request, HttpServletResponse response, RTXManager rtx)throws WebException {
		try {
			// Converts minutes to seconds for non-negative values, e.g. 30 becomes 1800, while -1
			// stays -1 so the cookie lasts only for the browser session.
			timeout = timeout > -1 ? timeout * 60 : timeout;
			for (Map<String,String> info : rtx.getModelService().getServiceDataProviderInfosByType("CookieStorageProvider")) {
				final String cookieName = info.get("cookieName");
				Cookie cookie = getCookie(request, cookieName);
				if (cookie != null) {
					CookieContent content = new CookieContent(info.get("encryptionKey"));
					content.read(cookie);
					content.set(TIMEOUT_COOKIE_KEY, Integer.toString(timeout));
					// Clearing the force flag lets a later updateCookie shorten the timeout again
					// to the provider's configured value.
					content.set(FORCE_TIMEOUT_COOKIE_KEY, null);
					content.write(cookie);
					cookie.setMaxAge(timeout);
					setDomainAndPath(cookie, info, request, rtx);
					addCookie(cookie, request, response);
				}
			}
		} catch (Exception e) {
			throw new WebException("Unable to change cookies timeout", e);
		}
	}

	/**
	 * With forcePersistence the default credentials provider is included and the timeout comes
	 * from the remember.credentials.timeout setting, 43200 minutes unless configured, marked as
	 * forced. Otherwise a provider without its own timeout gets the server model's default cookie
	 * timeout.
	 */
	public static void updateCookies(boolean forcePersistence, HttpServletRequest request, HttpServletResponse response, RTXManager rtx) throws WebException {
		try {
			ModelService ms = rtx.getModelService();
			NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
			for (Entry<String,List<SessionParameter>> entry : getSessionParametersByCookie(ms, forcePersistence).entrySet()) {
				Map<String,String> info = ms.getServiceDataProviderInfo(entry.getKey());
				if (forcePersistence) {
					// The provider info is copied before overriding, so the model's shared map is
					// left unchanged.
					info = new HashMap<String, String>(info);
					info.put("timeout", Integer.toString(rtx.getConfiguration().getIntProperty("remember.credentials.timeout", 43200)));
					info.put(FORCE_TIMEOUT_COOKIE_KEY, "T");
				} else if (StringUtils.isBlank(info.get("timeout"))) {
					info = new HashMap<String, String>(info);
					info.put("timeout", Integer.toString(ms.getApplicationServerModel().getDefaultCookieTimeout()));
				}
				updateCookie(info, entry.getValue(), context.getSessionContext(), request, response, rtx);
			}
		} catch (Exception e) {
			throw new WebException("Unable to update cookies", e);
		}
	}

	/**
	 * Merges the current session values into whatever the existing cookie already holds, so
	 * entries from other writers survive, then re-encrypts and re-adds the cookie.
	 */
	private static void updateCookie(Map<String, String> info, List<SessionParameter> ctxParameters, SessionContext sessionContext, HttpServletRequest request, HttpServletResponse response, RTXManager rtx) throws WebException {
		final String cookieName = info.get("cookieName");
		try {
			Cookie cookie = getCookie(request, cookieName);
			CookieContent content = new CookieContent(info.get("encryptionKey"));
			content.read(cookie);
			for (SessionParameter sp : ctxParameters) {
				if (CTX_PARAM_TO_COOKIE_KEY_MAPPING.containsKey(sp.id)) {
					String entryName = CTX_PARAM_TO_COOKIE_KEY_MAPPING.get(sp.id);
					// A null session value removes the entry from the content, so cleared
					// parameters disappear from the cookie.
					content.set(entryName, sessionContext.get(sp.id));
				} else {
					content.set(sp.name, sessionContext.get(sp.id));
				}
			}
			boolean forceTimeout = "T".equals(content.get(FORCE_TIMEOUT_COOKIE_KEY));
			// Timeouts here are in minutes; a missing or non-numeric stored value parses to -1.
			int timeout = NumberUtils.toInt((String)content.get(TIMEOUT_COOKIE_KEY), -1);
			int infoTimeout = NumberUtils.toInt(info.get("timeout"), -1);
			// Example: stored 60 and provider 120 gives 120; stored 60 and provider 30 gives 30
			// unless the stored timeout was forced, in which case 60 is kept; a stored value of 0
			// or less always takes the provider value.
			if (timeout <= 0 || timeout < infoTimeout) {
				timeout = infoTimeout;
			} else if (!forceTimeout && infoTimeout > 0 && infoTimeout < timeout) {
				timeout = infoTimeout;
			}
			content.set(TIMEOUT_COOKIE_KEY, Integer.toString(timeout));
			if (!forceTimeout) {
				// A forced flag already in the cookie is kept; otherwise the flag follows the
				// provider info, which only updateCookies with forcePersistence fills in.
				content.set(FORCE_TIMEOUT_COOKIE_KEY, info.get(FORCE_TIMEOUT_COOKIE_KEY));
			}
			if (cookie == null) {
				cookie = new Cookie(cookieName, null);
			}
			content.write(cookie);
			cookie.setMaxAge(timeout * 60);
			setDomainAndPath(cookie, info, request, rtx);
			addCookie(cookie, request, response);
		} catch (Exception e) {
			throw new WebException("Unable to update cookie " + cookieName, e);
		}
	}

	/**
	 * With a configured domain the path is "/"; without one it is the configured
	 * applicationContextPath, then the request's context path, and "/" if both are empty.
	 */
	private static void setDomainAndPath(Cookie cookie, Map<String, String> info, HttpServletRequest request, RTXManager rtx) throws RTXException {
		String domain = info.get("domain");
		String path = "/";
		if (StringUtils.isBlank(domain)) {
			path = rtx.getApplication().getConfiguration().getStringProperty("applicationContextPath");
			if (StringUtils.isBlank(path)) {
				path = request.getContextPath();
			}
		}
		cookie.setPath(StringUtils.defaultIfEmpty(path, "/"));
		if (!StringUtils.isBlank(domain)) {
			cookie.setDomain(domain);
		}
	}

	/**
	 * The request attribute makes this run once per request, even if called from several places.
	 */
	public static void readCookies(HttpServletRequest request, RTXManager rtx) throws WebException {
		try {
			if (!Boolean.TRUE.equals(request.getAttribute(COOKIES_READ_KEY))) {
				request.setAttribute(COOKIES_READ_KEY, Boolean.TRUE);
				// Prefers the session context bound to the current thread, falling back to the one
				// stored in the HTTP session.
				SessionContext sessionContext = ThreadLocalContext.getSessionContext();
				if (sessionContext == null) {
					sessionContext = SessionContextProvider.locateSessionContext(request.getSession());
				}
				ModelService ms = rtx.getModelService();
				// Passing true includes the default credentials provider, so user and role can be
				// restored from it.
				for (Entry<String,List<SessionParameter>> entry : getSessionParametersByCookie(ms, true).entrySet()) {
					Map<String,String> cookieInfo = ms.getServiceDataProviderInfo(entry.getKey());
					final String cookieName = cookieInfo.get("cookieName");
					// Providers whose cookie was not sent are skipped, leaving the session context
					// untouched for their parameters.
					Cookie cookie = getCookie(request, cookieName);
					if (cookie != null) {
						readCookie(cookie, cookieInfo, entry.getValue(), sessionContext, request, rtx);
					}
				}
			}
		} catch (Exception e) {
			throw new WebException("Unable read cookies", e);
		}
	}

	/**
	 * Every parameter of the provider is set from the cookie or removed from the session context
	 * when the cookie lacks it, so the cookie is the source of truth after this call.
	 */
	private static void readCookie(Cookie cookie, Map<String, String> info, List<SessionParameter> ctxParameters, SessionContext sessionContext, HttpServletRequest request, RTXManager rtx) throws WebException {
		final String cookieName = info.get("cookieName");
		try {
			CookieContent content = new CookieContent(info.get("encryptionKey"));
			content.read(cookie);
			for (SessionParameter sp : ctxParameters) {
				// Looks up the mapped short key or the parameter id, then falls back to the
				// parameter name, which is the key updateCookie writes for unmapped parameters.
				String entryName = StringUtils.defaultIfEmpty(CTX_PARAM_TO_COOKIE_KEY_MAPPING.get(sp.id), sp.id);
				Object entryValue = content.contains(entryName) ? content.get(entryName) : content.get(sp.name);
				if (entryValue != null) {
					// A different user or role-change value flags the request and drops the cached
					// accessible modules, so permissions are recomputed for the new identity.
					if (("UserCtxParam".equals(sp.id) || "com.cyderex.rtx.CURRENT_ROLE_CHANGED".equals(sp.id)) &&
							!ObjectUtils.equals(sessionContext.get(sp.id), entryValue)) {
							request.setAttribute(USER_CHANGED_BY_COOKIES_KEY, Boolean.TRUE);
							AccessibleModules.invalidate(sessionContext);
					}
					sessionContext.set(sp.id, entryValue);
				} else {
					sessionContext.remove(sp.id);
				}
			}
		} catch (Exception e) {
			throw new WebException("Unable to read cookie " + cookieName, e);
		}
	}

	/**
	 * Base64 keeps the separators and binary-free text within ISO-8859-1, and URL encoding then
	 * escapes characters such as "=" and "+" that Base64 can produce.
	 */
	private static String encodeValue(String value) throws UnsupportedEncodingException {
		value = new String(Base64.encodeBase64(value.getBytes(ENCODING)), ENCODING);
		return URLEncoder.encode(value, ENCODING);
	}

	private static String decodeValue(String value) throws UnsupportedEncodingException {
		value = URLDecoder.decode(value, ENCODING);
		return new String(Base64.decodeBase64(value.getBytes(ENCODING)), ENCODING);
	}

	/**
	 * The cookie name gets the msessionId request attribute as a suffix, so several application
	 * sessions can coexist in one browser.
	 */
	public static String getApplicationSessionId(HttpServletRequest request, RTXManager rtx) throws WebException {
		try {
			String multiSessionId = BeanHelper.asString(request.getAttribute("msessionId"));
			Cookie cookie = getCookie(request, APP_SESSION_ID_COOKIE_NAME + StringUtils.defaultString(multiSessionId));
			String sessionId = cookie == null ? null : cookie.getValue();
			// In a clustered deployment the stored value carries a "." and node name suffix, e.g.
			// "abc.node2" is returned as "abc".
			if (sessionId != null && rtx.getApplication().getConfiguration().getBooleanProperty("clusteredDeploy")) {
				sessionId = StringUtils.substringBeforeLast(sessionId, ".");
			}
			return sessionId;
		} catch (Exception e) {
			throw new WebException("Unable to retrieve the application sesison identifier", e);
		}
	}

	/**
	 * Does nothing when no application session id was put on the request. The msessionId is taken
	 * from the request attribute first, then from the request parameter.
	 */
	public static void setApplicationSessionIdCookie(HttpServletRequest request, HttpServletResponse response, RTXManager rtx) throws WebException {
		String appSessionId = BeanHelper.asString(request.getAttribute("com.cyderex.rtx.session.APP_SESSION_ID"));
		if (!StringUtils.isBlank(appSessionId)) {
			String multiSessionId = BeanHelper.asString(request.getAttribute("msessionId"));
			if (multiSessionId == null) {
				multiSessionId = BeanHelper.asString(request.getParameter("msessionId"));
			}
			String cookieName = APP_SESSION_ID_COOKIE_NAME + StringUtils.defaultString(multiSessionId);
			Cookie cookie = getCookie(request, cookieName);
			try {
				if (rtx.getApplication().getConfiguration().getBooleanProperty("clusteredDeploy")) {
					String clusterNode = rtx.getApplication().getConfiguration().getStringProperty("clusterNode");
					if (!StringUtils.isBlank(clusterNode)) {
						appSessionId += "." + clusterNode;
					}
				}
				String path = rtx.getApplication().getConfiguration().getStringProperty("applicationContextPath");
				path = StringUtils.defaultIfEmpty(path, request.getContextPath());
				if (cookie == null) {
					cookie = new Cookie(cookieName, appSessionId);
					cookie.setPath(path);
					// Max age -1 makes a new cookie last only until the browser closes.
					cookie.setMaxAge(-1);
				} else {
					cookie.setPath(path);
					cookie.setValue(appSessionId);
				}
				final String domain = rtx.getApplication().getConfiguration().getStringProperty("applicationDomain");
				if (!StringUtils.isBlank(domain)) {
					cookie.setDomain(domain);
				}
				addCookie(cookie, request,response);
			} catch (Exception e) {
				throw new WebException("Unable to create the " + APP_SESSION_ID_COOKIE_NAME + " cookie", e);
			}
		}
	}

	/**
	 * Echoes a cookie named by the cbck parameter with value "done" and max age 0. Names must
	 * start with "wrReq", otherwise a SecurityException stops the request.
	 */
	public static void setCallbackCookie(HttpServletRequest request, HttpServletResponse response) {
		String cookieName = request.getParameter("cbck");
		if (StringUtils.isBlank(cookieName)) {
			return;
		}
		if (!cookieName.startsWith("wrReq")) {
			throw new SecurityException("Invalid callback parameter");
		}
		Cookie cookie = new Cookie(cookieName, "done");
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	/**
	 * Groups session parameters by their cookie storage provider id; parameters without a provider
	 * are left out. When requested and the default provider is configured, user and role are added
	 * to it, but only if neither already has its own provider.
	 */
	private static Map<String, List<SessionParameter>> getSessionParametersByCookie(
			ModelService ms, boolean useDefaultCookieStorageProvider)
			throws Exception {
		Map<String,List<SessionParameter>> result = new HashMap<String, List<SessionParameter>>();
		for (Object element : ms.getSessionParameters()) {
			SessionParameter sp = (SessionParameter) element;
			if (sp.cookieStorageProvider != null) {
				List<SessionParameter> spList = result.get(sp.cookieStorageProvider);
				if (spList == null) {
					spList = new ArrayList<SessionParameter>();
					result.put(sp.cookieStorageProvider, spList);
				}
				spList.add(sp);
			}
		}
		if (useDefaultCookieStorageProvider && ms.getServiceDataProviderInfo(DEFAULT_COOKIE_STORAGE_PROVIDER_ID) != null) {
			SessionParameter userSessionParam = ms.getSessionParameter("UserCtxParam");
			SessionParameter groupSessionParam = ms.getSessionParameter("RoleCtxParam");
			if (userSessionParam.cookieStorageProvider == null &&
					groupSessionParam.cookieStorageProvider == null) {
				List<SessionParameter> spList = result.get(DEFAULT_COOKIE_STORAGE_PROVIDER_ID);
				if (spList == null) {
					spList = new ArrayList<SessionParameter>();
					result.put(DEFAULT_COOKIE_STORAGE_PROVIDER_ID, spList);
				}
				spList.add(userSessionParam);
				spList.add(groupSessionParam);
			}
		}
		return result;
	}

	/**
	 * Holds one cookie's entries in insertion order and converts them to and from the cookie
	 * value. Entries are "key_=_value" joined by "_$$_", with arrays written as "#[#a,b#]#". With
	 * a key, the payload plus a CRC entry is AES encrypted, hex encoded and prefixed by the hex IV
	 * and "_$$_".
	 */
	private static class CookieContent {

		private static final String ENTRY_SEP = "_$$_";
		private static final String TOKEN_SEP = "_=_";
		private static final String ARRAY_OPEN = "#[#";
		private static final String ARRAY_CLOSE = "#]#";
		private static final String IV_SEP = "_$$_";
		private static final String TRANSFORMATION = "AES/CTR/NoPadding";
		private static final String ALGHORITHM = "AES";
		private static final String PROVIDER = "SunJCE";
		private static final String CRC_TOKEN = ENTRY_SEP+"CRC" + TOKEN_SEP;

		private final String encryptionKey;
		private Map<String,Object> values = new LinkedHashMap<String,Object>();

		/**
		 * Keys are padded with "0" or cut to 16 characters, giving a 16 byte AES key in
		 * ISO-8859-1; e.g. "abc" becomes "abc" followed by thirteen zeros. A blank key leaves
		 * encryption off.
		 */
		CookieContent(String encryptionKey) {
			if(!StringUtils.isBlank(encryptionKey))
			{
				if(encryptionKey.length()<16){
					encryptionKey = StringUtils.rightPad(encryptionKey, 16, "0");
				} else if(encryptionKey.length()>16){
					encryptionKey = encryptionKey.substring(0, 16);
				}
			}
			this.encryptionKey = StringUtils.defaultIfEmpty(encryptionKey, null);
			
		}

		/**
		 * A null value removes the key, so the content never holds null entries.
		 */
		public void set(String key, Object value) {
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
		}

		public boolean contains(String key) {
			return values.containsKey(key);
		}

		public Object get(String key) {
			return values.get(key);
		}

		/**
		 * Adds entries to what is already held; a null cookie adds nothing.
		 */
		public void read(Cookie cookie) throws Exception {
			if (cookie != null) {
				String value = decodeValue(cookie.getValue());
				if (encryptionKey != null) {
					// An encrypted value must start with the IV and separator; anything else, such
					// as a cookie written before a key was configured, is ignored.
					if (value.indexOf(ENTRY_SEP) == -1) {
						return;
					}
					try {
						String iv = StringUtils.substringBefore(value, ENTRY_SEP);
						value = StringUtils.substringAfter(value, ENTRY_SEP);
						value = decrypt(value,iv);
						
						//check integrity 
						String crc = StringUtils.substringAfter(value, CRC_TOKEN);
						value = StringUtils.substringBefore(value,CRC_TOKEN);
						String crcValue = computeCRC(value);
						// On a CRC mismatch nothing is set, so the content is treated as empty
						// instead of trusting altered data.
						if(!crc.equals(crcValue)){
							return;
						}
					} catch (Exception e) {
						LOG.error("Unable to decrypt content of cookie '" + cookie.getName() + "'",e);
						return;
					}
				}
				String[] tokens = StringUtils.splitByWholeSeparator(value, ENTRY_SEP);
				for (int i=0; i<tokens.length; i++) {
					String [] entry = StringUtils.splitByWholeSeparator(tokens[i], TOKEN_SEP);
					// Tokens without exactly one key and one value are skipped.
					if (entry.length == 2) {
						String tokenValue = entry[1];
						if (tokenValue != null && tokenValue.startsWith(ARRAY_OPEN) && tokenValue.endsWith(ARRAY_CLOSE)) {
							tokenValue = tokenValue.substring(ARRAY_OPEN.length(), tokenValue.length()-ARRAY_CLOSE.length());
							set(entry[0], StringUtils.split(tokenValue, ","));
						} else {
							set(entry[0], tokenValue);
						}
					}
				}
			}
		}

		/**
		 * Entries are written in insertion order, with the CRC appended before encryption so read
		 * can verify the decrypted text.
		 */
		public void write(Cookie cookie) throws Exception {
			StringBuffer sb = new StringBuffer();
			for (Iterator<Entry<String,Object>> i = values.entrySet().iterator(); i.hasNext(); ) {
				Entry<String,Object> entry = i.next();
				sb.append(entry.getKey()).append(TOKEN_SEP);
				if (entry.getValue() != null && entry.getValue().getClass().isArray()) {
					sb.append(ARRAY_OPEN);
					sb.append(StringUtils.join(BeanHelper.asObjectArray(entry.getValue()), ","));
					sb.append(ARRAY_CLOSE);
				} else {
					sb.append(entry.getValue());
				}
				if (i.hasNext()) {
					sb.append(ENTRY_SEP);
				}
			}
			String value = sb.toString();
			if (encryptionKey != null) {
				try {
					String iv = generateInitializationVector();
					value += CRC_TOKEN+computeCRC(value);
					value = encrypt(value, iv);
					value = iv + ENTRY_SEP + value;
				} catch (Exception e) {
					LOG.error("Unable to encrypt content for cookie '" + cookie.getName() + "'",e);
					// If encryption fails the cookie keeps its previous value.
					return;
				}
			}
			cookie.setValue(encodeValue(value));
		}
		
		/**
		 * Initialising the cipher without parameters lets it pick a random IV, which is read back
		 * and hex encoded so each write uses a new counter start.
		 */
		private String  generateInitializationVector() throws Exception
		{
			Cipher cipher = Cipher.getInstance(TRANSFORMATION, PROVIDER);
			Key key = new SecretKeySpec(encryptionKey.getBytes(ENCODING), ALGHORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			IvParameterSpec spec = cipher.getParameters().getParameterSpec(IvParameterSpec.class);
			return new String(Hex.encodeHex(spec.getIV()));
		}
		
		/**
		 * AES in CTR mode needs no padding, so the ciphertext is as long as the ISO-8859-1 bytes
		 * of the input.
		 */
		private String encrypt(String plainText, String initVector) throws Exception
		{
				Cipher cipher = Cipher.getInstance(TRANSFORMATION, PROVIDER);
				Key key = new SecretKeySpec(encryptionKey.getBytes(ENCODING), ALGHORITHM);
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(Hex.decodeHex(initVector.toCharArray())));
				byte[] bytes = cipher.doFinal(plainText.getBytes(ENCODING));
				return new String(Hex.encodeHex(bytes));
		}
		
		private String decrypt(String cipherText, String initVector) throws Exception
		{
				Cipher cipher = Cipher.getInstance(TRANSFORMATION, PROVIDER);
				Key key = new SecretKeySpec(encryptionKey.getBytes(ENCODING), ALGHORITHM);
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Hex.decodeHex(initVector.toCharArray())));
				byte[] bytes = Hex.decodeHex(cipherText.toCharArray());

				return new String(cipher.doFinal(bytes), ENCODING);
		}
		
		/**
		 * Returns the CRC32 checksum as a decimal string; write and read both call this so their
		 * values can be compared.
		 */
		private String computeCRC(String value) throws Exception
		{
			byte[] bytes = value.getBytes(ENCODING);
			CRC32 crc = new CRC32();
			crc.update(bytes, 0, (bytes.length-1));
			return Long.toString(crc.getValue());
		}

		@Override
		public String toString() {
			return values.toString();
		}
	}
}
