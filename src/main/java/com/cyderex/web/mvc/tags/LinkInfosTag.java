/*
 * Writes as JSON, for one page whose service uses client propagation, the parameter names each
 * link must preserve on the client. The names are keyed by link id and wrapped under the page
 * attribute. getInfos returns that link map, computing it only on first use per page service id
 * and refresh mode, and caches it in the page context, where LinkDataTag also reads it.
 * computePropagations gathers the manual and auto-link ids of the page and its master page and
 * resolves each to a LinkInfo. computeManualLinkPropagation then reduces each LinkInfo to a
 * ClientLinkInfo, and the shared mapper writes each ClientLinkInfo as a plain array of names.
 */
package com.cyderex.web.mvc.tags;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.links.LinkInfo;
import com.cyderex.rtx.links.LinkInfoProvider;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.page.PageService;
import com.cyderex.web.mvc.WebConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class LinkInfosTag extends TagSupport {

	private static final long serialVersionUID = 3155617711399803692l;

	private static final Log LOG = LogFactory.getLog(LinkInfosTag.class);

	private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

	private String page;

	/**
	 * Defaults to full refresh; it picks both the preserved set requested from each LinkInfo and
	 * the cache entry used by getInfos.
	 */
	private boolean selectiveRefresh = false;

	public void setPage(String page) {
		this.page = page;
	}

	public void setSelectiveRefresh(boolean selectiveRefresh) {
		this.selectiveRefresh = selectiveRefresh;
	}

	@Override
	public int doStartTag() throws JspException {
		PageService pageService = getPageService();
		// check against null for missing page service anyway
		if (pageService != null && pageService.usesClientPropagation()) {
			Map<String, ClientLinkInfo> infos = null;
			try {
				infos = getInfos(pageService, selectiveRefresh, pageContext);
			} catch (Exception e) {
				throw new JspException("Unable to compute link infos", e);
			}
			try {
				Map<String, Object> infosByPage = new HashMap<String, Object>(1);
				infosByPage.put(page, infos);
				pageContext.getOut().write(
						OBJECT_MAPPER.writeValueAsString(infosByPage));
			} catch (JsonProcessingException e) {
				throw new JspException("Error serializing JSON link info", e);
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
		return SKIP_BODY;
	}

	private static ObjectMapper createObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.getFactory().setCharacterEscapes(new HtmlCharacterEscapes());
		SimpleModule linkInfoModule = new SimpleModule("RTXLinkInfoModule",
				new Version(1, 0, 0, null, null, null));
		linkInfoModule.addSerializer(ClientLinkInfo.class,
				new JsonSerializer<ClientLinkInfo>() {

					@Override
					public void serialize(ClientLinkInfo value,
							JsonGenerator jgen, SerializerProvider provider)
							throws IOException, JsonProcessingException {
						// Only preserved names are written and form input names are omitted, so a
						// link serializes as e.g. ["a","c"].
						jgen.writeStartArray();// start array
						for (String param : value.getPreservedParams()) {
							jgen.writeString(param);
						}
						jgen.writeEndArray();
					}
				});

		mapper.registerModule(linkInfoModule);
		return mapper;
	}

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	@Override
	public void release() {
		page = null;
		super.release();
	}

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

	static Map<String, ClientLinkInfo> getInfos(PageService pageService,
			boolean selectiveRefresh, PageContext pageContext) throws Exception {
		// For service id "home" this gives "__wr:LinkInfos_home_sr" in selective mode and
		// "__wr:LinkInfos_home_fr" otherwise, so the two modes are cached separately.
		String key = new StringBuilder("__wr:LinkInfos_")
				.append(pageService.getId()).append("_")
				.append(selectiveRefresh ? "sr" : "fr").toString();
		@SuppressWarnings("unchecked")
		Map<String, ClientLinkInfo> propagations = (Map<String, ClientLinkInfo>) pageContext
				.getAttribute(key);
		// The page-scoped attribute lasts for one page rendering; only a missing entry triggers
		// computation, so a cached empty map is reused as is.
		if (propagations == null) {
			propagations = computePropagations(pageService, selectiveRefresh,
					pageContext);
			pageContext.setAttribute(key, propagations);
		}
		return propagations;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, ClientLinkInfo> computePropagations(
			PageService pageService, boolean selectiveRefresh,
			PageContext pageContext) throws Exception {
		RTXManager rtx = WebConstants.RTX_KEY.get(pageContext
				.getServletContext());
		NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY
				.get(pageContext.getRequest());
		Map<String, ClientLinkInfo> infos = new HashMap<String, ClientLinkInfo>();
		// Copied so appending the auto-link ids leaves the service's own list untouched; auto-link
		// ids take the form "<service id>.auto-link".
		List<String> linkIds = new ArrayList<String>(
				pageService.getManualLinkIds());
		linkIds.add(pageService.getId() + ".auto-link");
		ModuleContext moduleContext = context.getStatus().getModuleContext();
		// The master page is resolved against the module context of the current navigation status;
		// when there is none, only the page's own links are used.
		PageService masterPageService = pageService
				.getMasterPageService(moduleContext);
		if (masterPageService != null) {
			linkIds.addAll(masterPageService.getManualLinkIds());
			linkIds.add(masterPageService.getId() + ".auto-link");
		}
		for (String linkId : linkIds) {
			// A LinkInfo already stored in the page context under the link id wins; otherwise the
			// service registered under that id is asked for one.
			Object obj = pageContext.getAttribute(linkId);
			if (!(obj instanceof LinkInfo)) {
				try {
					Service service = rtx.getService(linkId);
					if (service instanceof LinkInfoProvider) {
						obj = ((LinkInfoProvider) service)
								.getLinkInfo(context);
					}
				} catch (RTXException e) {
					// A failed lookup is logged and the link skipped, as is a service that is not
					// a LinkInfoProvider or yields no LinkInfo; the other links still proceed.
					LOG.error("Error retrieving link info of " + linkId, e);
				}
			}
			if (!(obj instanceof LinkInfo)) {
				continue;
			}
			LinkInfo linkInfo = (LinkInfo) obj;
			// The model-wide link preserved parameters are added to every link's set.
			ModelService ms = rtx.getModelService();
			infos.put(
					linkId,
					computeManualLinkPropagation(linkInfo,
							ms.getLinkPreservedParameters(), selectiveRefresh));
		}
		return infos;
	}

	private static ClientLinkInfo computeManualLinkPropagation(
			LinkInfo linkInfo, Set<String> linkPreservedParameters,
			boolean selectiveRefresh) {
		// Example: preserved {a,b,c}, propagated {b}, model-wide {d} gives {a,c,d}; since removal
		// precedes the addition, a model-wide name stays even if propagated, and list order
		// follows HashSet iteration.
		Set<String> preservedParams = new HashSet<String>(
				linkInfo.getPreservedTargetParameterNames(selectiveRefresh));
		Set<String> propagatedParams = linkInfo
				.getPropagatedTargetParameterNames();
		preservedParams.removeAll(propagatedParams);
		preservedParams.addAll(linkPreservedParameters);
		List<String> purePreservedParams = new ArrayList<String>(
				preservedParams);
		// Form inputs are always an empty list here.
		List<String> formInputParams = Collections.emptyList();
		return new ClientLinkInfo(
				Collections.unmodifiableList(purePreservedParams),
				formInputParams);
	}

	/**
	 * Immutable per-link result; the preserved list handed in by computeManualLinkPropagation is
	 * unmodifiable.
	 */
	final static class ClientLinkInfo {

		private final List<String> preservedParams;

		private final List<String> formInputParams;

		private ClientLinkInfo(List<String> preservedParams,
				List<String> formInputParams) {
			super();
			this.preservedParams = preservedParams;
			this.formInputParams = formInputParams;
		}

		public List<String> getPreservedParams() {
			return preservedParams;
		}

		public List<String> getFormInputParams() {
			return formInputParams;
		}

		@Override
		public String toString() {
			return new StringBuilder("Preserved:").append(preservedParams)
					.append(",Inputs:").append(formInputParams).toString();
		}
	}

}
