/*
 * Base class that separates a request's signature from its path or from a parameter. It checks
 * that signature against one built from the path and parameter values, and then extracts the
 * values into a map. Subclasses supply the path, names and values. The split and a successful
 * check are cached in fields, so each is done once per reader. extractParameters calls
 * checkSignature before reading any value, so a request whose signature does not match yields no
 * map. Without a Signer there is no signature and the check passes.
 */
package com.cyderex.web.mvc.resource;

import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.security.Signer;
import com.cyderex.rtx.security.UriSigner;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.web.mvc.security.RequestSignatureBuilder;
import com.cyderex.web.mvc.security.Signatures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class RequestReader {

	private static final String SIGNATURE_PARAM_NAME = "CRC";

	private static final String NULL_SIGNATURE_VALUE = "_";

	private final Signer signer;

	private final Set<String> signedParameters;

	private final URLCodec urlCodec;

	/**
	 * Null until separateSignature has run; it also serves as the flag that the split has been
	 * done.
	 */
	private String unsignedPath = null;

	private String signature = null;

	/**
	 * Set only after a successful check, so a failed check is repeated, and throws again, on every
	 * later call.
	 */
	private boolean signatureChecked = false;

	/**
	 * Constructor.
	 * 
	 * @param signer
	 * @param signedParameters
	 * @param urlCodec
	 */
	public RequestReader(Signer signer, Set<String> signedParameters,
			URLCodec urlCodec) {
		this.signer = signer;
		// The set is copied, so later changes to the caller's set do not change what is signed;
		// null means every request parameter is signed.
		this.signedParameters = signedParameters != null ? new HashSet<String>(
				signedParameters) : null;
		this.urlCodec = urlCodec;
	}


	/**
	 * Returns the path (URI or request mapping) without the optional signature
	 * 
	 * @return
	 */
	public final String getPath() {
		separateSignature();
		return unsignedPath;
	}

	public final void checkSignature() throws WebSecurityException {
		doCheckSignature();
	}

	private void doCheckSignature() throws WebSecurityException {
		if (signatureChecked) {
			return;
		}

		if (signer == null) {
			signatureChecked = true;
			return;
		}

		RequestSignatureBuilder signatureBuilder = new RequestSignatureBuilder(
				signer);

		// analyze parameters
		List<String> paramNames = new ArrayList<String>();
		if (signedParameters != null) {
			paramNames.addAll(signedParameters);
		} else {
			paramNames.addAll(getParameterNames());
		}

		// remove signature parameter
		paramNames.remove(SIGNATURE_PARAM_NAME);

		// set path
		if (signer instanceof UriSigner && ((UriSigner) signer).signWithPath()) {
			try {
				// The path, without its signature segment, is URL-decoded and added before any
				// parameter token.
				signatureBuilder.addToken(urlCodec.decode(getPath()));
			} catch (DecoderException e) {
				throw new RuntimeException("Error decoding path", e);
			}
		}

		// loop over parameters
		for (String paramName : paramNames) {
			Object value = getParameterValue(paramName);
			// Absent parameters contribute nothing, so a listed name missing from the request
			// leaves the signature unchanged.
			if (value != null) {
				signatureBuilder.addToken(paramName, value);
			}
		}

		// check signature
		String expectedSignature = StringUtils.defaultString(Signatures
				.toString(signatureBuilder.getSignature()), Signatures
				.neutralString());
		// A null on either side is replaced by the neutral string, so an unsigned request passes
		// only when the builder also yields null or the neutral string.
		String actualSignature = StringUtils.defaultString(getSignature(),
				Signatures.neutralString());
		if (!StringUtils.equals(expectedSignature, actualSignature)) {
			throw new WebSecurityException(
					"Invalid Request, the signature parameter (" + SIGNATURE_PARAM_NAME
							+ ") is wrong.");
		}
		if (RequestSignatureBuilder.isDebugEnabled()) {
			RequestSignatureBuilder.debug("Signature Verified");
		}
		signatureChecked = true;
	}

	public Map<String, Object> extractParameters() throws WebSecurityException {
		Collection<String> paramNames = getParameterAndAttributeNames();
		Map<String, Object> params = new HashMap<String, Object>(
				paramNames.size());
		// Attribute names are included, so request attributes end up in the map alongside
		// parameters.
		params.putAll(extractParameters(paramNames));

		return params;
	}

	public Map<String, Object> extractParameters(Collection<String> paramNames)
			throws WebSecurityException {
		checkSignature();

		Map<String, Object> params = new HashMap<String, Object>();
		// loop over parameters
		for (String paramName : paramNames) {
			Object paramValue = getParameterValue(paramName);
			// Names whose value is null are left out rather than mapped to null.
			if (paramValue != null) {
				params.put(paramName, paramValue);
			}
		}

		return params;
	}

	/**
	 * Returns the signature from the request.
	 * 
	 * @return the signature from the request
	 */
	private String getSignature() {
		separateSignature();
		return signature;
	}

	/**
	 * Separate the signature from the request path or parameters.
	 */
	private void separateSignature() {
		if (unsignedPath != null) {
			return;
		}

		String path = getRequestPath();

		if (signer != null) {
			int signaturePos = signer instanceof UriSigner ? ((UriSigner) signer)
					.getSignaturePathPosition()
					: -1;
			if (signaturePos >= 0) {
				List<String> tokens = new ArrayList<String>();
				CollectionUtils.addAll(tokens, StringUtils.split(path, '/'));
				// Example at position 0: "/X/mod/page" gives signature "X" and path "/mod/page"; a
				// position past the last segment leaves no signature. Splitting drops empty
				// segments, so a trailing or doubled '/' is lost in the rebuilt path.
				signature = signaturePos < tokens.size() ? tokens.remove(signaturePos) : null;
				unsignedPath = (path.startsWith("/") ? "/" : "")
						+ StringUtils.join(tokens, '/');
			} else {
				// Otherwise the signature is read from the "CRC" value returned by
				// getParameterValue.
				signature = BeanHelper.asString(getParameterValue(SIGNATURE_PARAM_NAME));
				unsignedPath = path;
			}
		} else {
			signature = null;
			unsignedPath = path;
		}

		// clear signature if marked as null
		if (NULL_SIGNATURE_VALUE.equals(signature)) {
			// A signature of "_" is an explicit marker for no signature.
			signature = null;
		}

	}

	/**
	 * To be implemented by subclasses
	 * 
	 * @return
	 */
	abstract protected String getRequestPath();

	/**
	 * To be implemented by subclasses
	 * 
	 * @param name
	 * @return
	 */
	abstract protected Object getParameterValue(String name);

	/**
	 * To be implemented by subclasses
	 * 
	 * @return
	 */
	abstract protected Collection<String> getParameterNames();

	/**
	 * To be implemented by subclasses
	 * 
	 * @return
	 */
	abstract protected Collection getParameterAndAttributeNames();

}
