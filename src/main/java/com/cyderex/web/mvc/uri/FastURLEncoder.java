/*
 * Wraps a URLCodec and memoises its results in a map keyed by input string, so each distinct
 * string is encoded only once.
 */
package com.cyderex.web.mvc.uri;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;

public class FastURLEncoder {

	private URLCodec urlCodec;
	private Map<String, Object> cache;
	
	public FastURLEncoder(URLCodec urlCodec) {
		this.urlCodec = urlCodec;
		cache = new HashMap<String, Object>();
	}
	
	public String encode(String string) throws EncoderException {
		if (string == null)
			return null;
		// Null input returns null without touching the cache.
		if (cache.containsKey(string))
			return (String) cache.get(string);
		String encodedValue = urlCodec.encode(string);
		cache.put(string, encodedValue);
		return encodedValue;
	}
	
}
