package com.cyderex.web.mvc.security;

import com.cyderex.rtx.RTXException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.lang.StringUtils;

/**
 * Simple utility class to setup HTTP request authorization in client side code:
 * 
 * <pre>
 * HttpClient httpClient = ...
 * HttpMethod httpMethod = new ...
 * 
 * AuthorizationHelper.setAuthorization(httpMethod, dataAccessKey, dataAccessPassword);
 * httpClient.executeMethod(httpMethod);
 * ...
 * </pre>
 * 
 */
public final class AuthorizationHelper {

	/**
	 * Base64 output never contains ":", so the three parts of the header value split unambiguously
	 * even if the access key does.
	 */
	private static final String SEPARATOR = ":";
	private static final String AUTHORIZATION_PREFIX = "WR" + SEPARATOR;
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
	private static final String CHAR_SET = "UTF-8";

	private AuthorizationHelper() {
	}

	/**
	 * Setup a valid authorization for the given {@link HttpMethod @httpMethod
	 * instance}.<br/>
	 * Previous <code>Authorization</code> header for the this particular instance
	 * (if present) will be <b>overwritten</b>.
	 * 
	 * @param httpMethod
	 * @param accessKey
	 * @param password
	 * @throws RTXException
	 */
	public static void setAuthorization(HttpMethod httpMethod, String accessKey,
			String password) throws RTXException {
		String authToken = computeAuthorization(accessKey, password);
		httpMethod.setRequestHeader("Authorization", authToken);
	}

	/**
	 * Generate a valid authorization key for the given user accessKey and
	 * password: <br/>
	 * 
	 * <pre>
	 * msg = accessKey + "_" + milliseconds since epoch
	 * hmac = Base64 encoding of the HmacSHA1 of msg, keyed with the password
	 * 
	 * Authorization header value = WR:&lt;Base64(msg)&gt;:&lt;hmac&gt;
	 * WR is a static fixed string
	 * 
	 * returns: (String)Authorization Header Value
	 * </pre>
	 */
	public static String computeAuthorization(final String accessKey,
			final String password) throws RTXException {
		try {
			// A blank key leaves msg null. calculateHMAC then rejects it before msg.getBytes is
			// reached. The timestamp makes each call produce a different value.
			String msg = StringUtils.isBlank(accessKey) ? null : accessKey + "_" + System.currentTimeMillis();
			String hmac = new String(Base64.encodeBase64(calculateHMAC(msg,
					password)), CHAR_SET);
			msg = new String(Base64.encodeBase64(msg.getBytes(CHAR_SET)),
					CHAR_SET);
			return AUTHORIZATION_PREFIX + msg + SEPARATOR + hmac;
		} catch (Exception e) {
			throw new RTXException("Failed to generate authorization value", e);
		}
	}

	/**
	 * Both the message and the password must be non-blank. The password's UTF-8 bytes are the HMAC
	 * key.
	 */
	private static byte[] calculateHMAC(final String msg,
			final String password) throws RTXException {
		if (StringUtils.isBlank(msg)) {
			throw new RTXException("Missing mandatory accessKey");
		}
		if (StringUtils.isBlank(password)) {
			throw new RTXException("Missing mandatory password");
		}

		try {
			SecretKeySpec signingKey = new SecretKeySpec(
					password.getBytes(CHAR_SET), HMAC_SHA1_ALGORITHM);
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(signingKey);
			return mac.doFinal(msg.getBytes(CHAR_SET));
		} catch (Exception e) {
			throw new RTXException("Failed to compute signature: "
					+ e.getMessage(), e);
		}
	}

}
