/*
 * Writes a JSON object, keyed by the page attribute, that maps each preserved parameter of the
 * page's links to its serialized request-scope value. It can pair a value with a signature.
 * doStartTag resolves the page service and merges the link infos of both refresh modes from
 * LinkInfosTag.getInfos. It then builds a ClientParamInfo per parameter and writes them with a
 * shared ObjectMapper. Its serializer emits either a value/hash object or a bare string. The page
 * attribute must be set before doStartTag, and release clears it.
 */
package com.cyderex.web.mvc.tags;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.security.Signer;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.resource.Actions;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.security.RequestSignatureBuilder;
import com.cyderex.web.mvc.security.Signatures;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class LinkDataTag extends TagSupport {

	private static final long serialVersionUID = 8161154534279948644L;

	/**
	 * Built once by createObjectMapper and shared by every instance of the tag; it carries the
	 * HtmlCharacterEscapes and the ClientParamInfo serializer.
	 */
	private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

	private String page;

	public void setPage(String page) {
		this.page = page;
	}

	@Override
	public int doStartTag() throws JspException {
		PageService pageService = getPageService();
		// When no service exists under the page id, or it does not use client propagation, nothing
		// is written and the body is still skipped.
		if (pageService != null && pageService.usesClientPropagation()) {
			NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY
					.get(pageContext.getRequest());
			Map<Object, Object> wrPageContext = context.getScopedContext(
					Scope.REQUEST).toMap();
			// The full-refresh (false) and selective-refresh (true) infos are merged so parameters
			// needed by either mode are covered; getInfos caches each mode in the page context, so
			// an earlier LinkInfosTag for the same page lets these calls reuse its maps.
			List<LinkInfosTag.ClientLinkInfo> allInfos = new ArrayList<LinkInfosTag.ClientLinkInfo>();
			try {
				allInfos.addAll(LinkInfosTag.getInfos(pageService, false,
						pageContext).values());
				allInfos.addAll(LinkInfosTag.getInfos(pageService, true,
						pageContext).values());
			} catch (Exception e) {
				throw new JspException("Unable to compute link infos", e);
			}
			Signer signer = WebConstants.SIGNER_KEY
					.get(pageContext);
			RequestSignatureBuilder signatureBuilder = null;
			if (signer != null) {
				signatureBuilder = new RequestSignatureBuilder(signer);
			}
			// Keyed by parameter name, so a parameter preserved by several links appears once; a
			// later link's entry replaces an earlier one of the same name.
			Map<String, ClientParamInfo> data = new HashMap<String, ClientParamInfo>();
			for (LinkInfosTag.ClientLinkInfo info : allInfos) {
				// A copy is reduced to the signable names, while the loop below still walks the
				// link's full preserved list.
				Set<String> signableParams = new HashSet<String>(
						info.getPreservedParams());
				Actions.removeUnsignableParameters(signableParams, pageService.getManager());
				for (String param : info.getPreservedParams()) {
					// Parameters missing from the request scope are left out; a key present with a
					// null value is still serialized.
					if (wrPageContext.containsKey(param)) {
						Object value = wrPageContext.get(param);
						String serializedValue = Requests
								.serializeValue(value);
						// write serialized form
						if (signatureBuilder != null) {
							// With a signer, signable parameters get a real token signature and
							// the others get the neutral marker, so both still serialize as
							// value/hash objects.
							if (signableParams.contains(param)) {
								String hash = Signatures
										.toString(signatureBuilder
												.getTokenSignature(param, value));
								data.put(param, new ClientParamInfo(
										serializedValue, hash));
							} else {
								data.put(param, new ClientParamInfo(
										serializedValue,
										Signatures.neutralString()));
							}
						} else {
							// A null hash makes the serializer write the value as a bare JSON
							// string.
							data.put(param, new ClientParamInfo(
									serializedValue, null));
						}
					}
				}
			}
			try {
				// The page id wraps the data, giving output shaped like
				// {"<page>":{"<param>":{"value":...,"hash":...},"<other>":"..."}}.
				Map<String, Object> dataByPage = new HashMap<String, Object>(1);
				dataByPage.put(page, data);
				pageContext.getOut().write(
						OBJECT_MAPPER.writeValueAsString(dataByPage));
			} catch (JsonProcessingException e) {
				throw new JspException("Error serializing JSON link data", e);
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
		return SKIP_BODY;
	}

	private static ObjectMapper createObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.getFactory().setCharacterEscapes(new HtmlCharacterEscapes());
		SimpleModule paramInfoModule = new SimpleModule("ParamInfoModule",
				new Version(1, 0, 0, null, null, null));
		paramInfoModule.addSerializer(ClientParamInfo.class,
				new JsonSerializer<ClientParamInfo>() {

					@Override
					public void serialize(ClientParamInfo value,
							JsonGenerator jgen, SerializerProvider provider)
							throws IOException, JsonProcessingException {
						// Only a null hash selects the bare-string form; a neutral hash is not
						// null and therefore still produces an object.
						if (value.getHash() != null) {
							jgen.writeStartObject();
							jgen.writeStringField("value", value.getValue());
							jgen.writeStringField("hash", value.getHash());
							jgen.writeEndObject();
						} else {
							jgen.writeString(value.getValue());
						}
					}
				});
		mapper.registerModule(paramInfoModule);
		return mapper;
	}

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	@Override
	public void release() {
		// Clears the page so a reused tag instance does not keep the previous page id.
		page = null;
		super.release();
	}

	/**
	 * Returns null rather than failing when no service with the page id exists; lookup errors
	 * surface as JspException.
	 */
	private PageService getPageService() throws JspException {
		try {
			RTXManager rtx = WebConstants.RTX_KEY
					.get(pageContext.getServletContext());
			if (!rtx.serviceExists(page)) {
				return null;
			}
			return rtx.getPageService(page);
		} catch (RTXException e) {
			throw new JspException(e);
		}
	}

	/**
	 * Immutable value/hash pair for one parameter; a null hash marks it as unsigned.
	 */
	final static class ClientParamInfo {

		private final String value;

		private final String hash;

		private ClientParamInfo(String value, String hash) {
			this.value = value;
			this.hash = hash;
		}

		public String getValue() {
			return value;
		}

		public String getHash() {
			return hash;
		}

		@Override
		public String toString() {
			return new StringBuilder("Value:").append(value).append(",Hash:")
					.append(hash).toString();
		}
	}

}
