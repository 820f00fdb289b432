/*
 * Wraps another UriBuilder and forwards every setting to it except the absolute and host-absolute
 * flags, which it keeps itself. At build time it combines those flags with the forcing flags fixed
 * at construction. It then pushes the result into the wrapped builder before delegating, so
 * callers cannot switch off a forcing flag.
 */
package com.cyderex.web.mvc.uri;

import com.cyderex.rtx.security.UriSigner;
import com.cyderex.web.mvc.exceptions.WebException;

import java.util.Map;
import java.util.Set;

final class ForcingUriBuilder implements UriBuilder {
	
	private final UriBuilder uriBuilder;
	private final boolean forcingAbsolute;
	private final boolean forcingHostAbsolute;

	private boolean absolute;
	private boolean hostAbsolute;

	ForcingUriBuilder(UriBuilder uriBuilder, boolean forcingAbsolute, boolean forcingHostAbsolute) {
		if (uriBuilder == null) {
			throw new IllegalArgumentException("Invalid null uriBuilder");
		}
		this.uriBuilder = uriBuilder;
		this.forcingAbsolute = forcingAbsolute;
		this.forcingHostAbsolute = forcingHostAbsolute;
	}
	
	@Override
	public UriBuilder setAbsolute(boolean absolute) {
		this.absolute = absolute;
		return this;
	}
	
	@Override
	public UriBuilder setProtocol(String protocol) {
		uriBuilder.setProtocol(protocol);
		// Returns the wrapper, not the wrapped builder, so chained calls keep going through this
		// class and the flags stay under its control.
		return this;
	}
	
	@Override
	public UriBuilder setHost(String host) {
		uriBuilder.setHost(host);
		return this;
	}

	@Override
	public UriBuilder setPort(int port) {
		uriBuilder.setPort(port);
		return this;
	}

	@Override
	public UriBuilder setHostAbsolute(boolean hostAbsolute) {
		this.hostAbsolute = hostAbsolute;
		return this;
	}

	@Override
	public UriBuilder setContextPath(String contextPath) {
		uriBuilder.setContextPath(contextPath);
		return this;
	}
	
	@Override
	public UriBuilder setPath(String path) {
		uriBuilder.setPath(path);
		return this;
	}
	
	@Override
	public UriBuilder setPath(String[] path) {
		uriBuilder.setPath(path);
		return this;
	}
	
	@Override
	public UriBuilder addParameter(String name, Object value) {
		uriBuilder.addParameter(name, value);
		return this;
	}
	
	@Override
	public UriBuilder addParameters(Map<String,Object> params) {
		uriBuilder.addParameters(params);
		return this;
	}
	
	@Override
	public UriBuilder setFragment(String fragment) {
		uriBuilder.setFragment(fragment);
		return this;
	}
	
	@Override
	public UriBuilder setSigner(UriSigner signer) {
		uriBuilder.setSigner(signer);
		return this;
	}
	
	@Override
	public UriBuilder setSignedParameters(Set<String> signedParameters) {
		uriBuilder.setSignedParameters(signedParameters);
		return this;
	}
	
	@Override
	public String build() throws WebException {
		// Absolute wins over host-absolute: when either absolute flag is set, host-absolute is
		// cleared on the wrapped builder. Otherwise the host-absolute flags are ORed, e.g.
		// forcingHostAbsolute true with hostAbsolute false still yields a host-absolute URI.
		if (absolute || forcingAbsolute) {
			uriBuilder.setAbsolute(true)
				.setHostAbsolute(false);
		}else{
			uriBuilder.setAbsolute(false)
				.setHostAbsolute(hostAbsolute || forcingHostAbsolute);
		}
		// Both flags are written on every build, so any values set directly on the wrapped builder
		// are overwritten.
		return uriBuilder.build();
	}
	
}
