/*
 * Reads the parameters, attributes and context-relative path of a servlet request for the
 * signature check and parameter extraction inherited from RequestReader. Names are gathered from
 * the request once and then cached for the life of the reader. Each value lookup prefers a request
 * attribute over a parameter of the same name. Repeated parameters come back as String arrays,
 * except for names in SINGLE_CARD_PARAMETERS, which keep only their first raw value. Extraction
 * logs each resulting entry when debug logging is on.
 */
package com.cyderex.web.mvc.resource;

import com.google.common.collect.Sets;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.log.LogUtils;
import com.cyderex.rtx.security.Signer;
import com.cyderex.web.mvc.exceptions.WebSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class HttpRequestReader extends RequestReader {

	private static final Log LOG = LogFactory
			.getLog(HttpRequestReader.class);

	private final HttpServletRequest request;

	private List<String> paramNames = null;

	private List<String> paramAndAttrNames = null;

	/**
	 * Names whose repeated values collapse to the first one in getParameterValue. "CRC" is also
	 * the signature parameter name that RequestReader reads.
	 */
	private static final Set<String> SINGLE_CARD_PARAMETERS = Sets.newHashSet();
	
	static {
		SINGLE_CARD_PARAMETERS.add(RequestParameters.LINK_ID_PARAMETER);
		SINGLE_CARD_PARAMETERS.add(RequestParameters.START_PAGE_PARAMETER);
		SINGLE_CARD_PARAMETERS.add(RequestParameters.MODULE_CONTEXT_PARAMETER);
		SINGLE_CARD_PARAMETERS.add(RequestParameters.START_MODULE_CONTEXT_PARAMETER);
		SINGLE_CARD_PARAMETERS.add(RequestParameters.AJAX_PARAMETER);
		SINGLE_CARD_PARAMETERS.add(RequestParameters.AJAX_REFRESH_PARAMETER);
		SINGLE_CARD_PARAMETERS.add("com.cyderex.rtx.SECONDARY_NAVIGATION_ID_KEY");
		SINGLE_CARD_PARAMETERS.add("nav");
		SINGLE_CARD_PARAMETERS.add("boxed");
		SINGLE_CARD_PARAMETERS.add("fllbck");
		SINGLE_CARD_PARAMETERS.add("so");
		SINGLE_CARD_PARAMETERS.add("CRC");
	}

	public HttpRequestReader(HttpServletRequest request, Signer signer, Set<String> signedParameters, URLCodec urlCodec) {
		super(signer, signedParameters, urlCodec);
		if (request == null) {
			// Rejecting null here lets every other method dereference request without a check.
			throw new NullPointerException("request");
		}
		this.request = request;
	}

	@Override
	@SuppressWarnings(value="unchecked")
	public Map  extractParameters(Collection paramNames)
			throws WebSecurityException {
		logDebug("Extracting HTTP request parameters");
		// The superclass checks the signature first, so a mismatch throws WebSecurityException
		// before anything is logged.
		Map<String,Object> params = super.extractParameters(paramNames);
		if(LOG.isDebugEnabled()) {
			Iterator<Map.Entry<String,Object> > i = params.entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry<String,Object> entry = i.next();
				logDebug(entry.getKey()+"="+LogUtils.toLoggableMessage(entry.getValue(),300));
			}	
			return params;
		}
		return params;
	}


	protected String getRequestPath() {
		String path = request.getRequestURI();
		// Strips the context-path prefix: URI "/app/mod/page" with context "/app" gives
		// "/mod/page". getRequestURI is not decoded, which is why RequestReader URL-decodes the
		// path before signing it.
		return StringUtils.removeStart(path, request.getContextPath());
	}


	@Override
	@SuppressWarnings(value="unchecked")
	protected Collection getParameterNames() {
		// Cached on first use, so parameters added to the request afterwards are not seen by this
		// reader.
		if(paramNames==null) {
			List<String> paramNames = new ArrayList<String>();
			paramNames.addAll(EnumerationUtils.toList(request.getParameterNames()));
			this.paramNames = paramNames;
		}
		return paramNames;
	}
	
	@Override
	@SuppressWarnings(value="unchecked")
	protected Collection getParameterAndAttributeNames() {
		if(paramAndAttrNames==null) {
			List<String> paramNames=new ArrayList<String>();
			paramNames.addAll(EnumerationUtils.toList(request.getParameterNames()));
			// Parameter names come first, then attribute names; a name present as both appears
			// twice in the list.
			paramNames.addAll(EnumerationUtils.toList(request.getAttributeNames()));
			this.paramAndAttrNames = paramNames;
		}
		return paramAndAttrNames;
	}
	

	@Override
	protected Object getParameterValue(String name) {
		// An attribute with this name shadows any query or form parameter.
		Object attrValue = request.getAttribute(name);
		if (attrValue != null) {
			return attrValue;
		}
		String[] values = request.getParameterValues(name);
		// Both null and an empty array mean the name is absent, and callers then skip it.
		if (ArrayUtils.isEmpty(values)) {
			return null;
		} else if (values.length > 1) {
			if(SINGLE_CARD_PARAMETERS.contains(name)) {
				// only the first will be used
				return values[0];
			} else {
				return values;
			}
		} else {
			// Only a lone value goes through Requests.deserializeValue; the multi-value branches
			// above return raw strings.
			return Requests.deserializeValue(values[0]);
		}
	}
	

	private void logDebug(String message) {
		if (LOG.isDebugEnabled()) {
			LOG.debug('['+request.getRequestURI()+']'+message);
		}
	}

}
