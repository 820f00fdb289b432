package com.cyderex.web.mvc.tags;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.ContextFactory;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.links.LinkInfo;
import com.cyderex.rtx.links.LinkInfoProvider;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.SessionParameter;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.security.DefaultUriSigner;
import com.cyderex.rtx.security.Signer;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.SessionContextProvider;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.resource.Actions;
import com.cyderex.web.mvc.security.RequestSignatureBuilder;
import com.cyderex.web.mvc.uri.URLFragmentsHelper;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * CydeRex tag &lt;cyderex:Link&gt;.
 * <p>
 * This tag generates the URL that corresponds to a link and stores it into a
 * JSP page context variable, or writes it to the page output if no id is given.
 * <p>
 * 
 * Tag usage:<br>
 * <code>&lt;cyderex:Link id="" link="" path=""&gt;...&lt;/cyderex:Link&gt;</code>
 * For additional information about main tag attributes see
 * {@link #setId(String)}, {@link #setLink(String)} and {@link #setPath(String)}.
 */
public class LinkTag extends TagSupport {
	
	private static final Log LOG = LogFactory.getLog(LinkTag.class);
	
	private static final long serialVersionUID = 1L;

	private String linkId;
	
	private String contextSuffix;

	private String path;
	
	private String position;
	
	private boolean escapeXml = true;
	
	private boolean ignoreURLFragments = false;
	
	private boolean selectiveRefresh = false;

	/**
	 * Sets what link to generate.
	 * <p>
	 * The value is either the link ID alone or the link ID followed by the
	 * module context ID, separated by an underscore:
	 * 
	 * <code>linkId_contextID</code>.
	 * <p>
	 * 
	 * @param linkId
	 */
	public void setLink(String linkId) {
		// The separator only counts past the first character, so "_x" stays a whole link ID; the
		// split is at the first underscore, so "a_b_c" gives link "a" and context suffix "b_c".
		if (linkId != null && linkId.indexOf("_") > 0) {
			this.linkId = StringUtils.substringBefore(linkId,"_");
			this.contextSuffix = StringUtils.substringAfter(linkId,"_");
		} else {
			this.contextSuffix = null;
			this.linkId = linkId;
		}
	}

	/**
	 * Set whether the generated URL must be escaped or not.
	 * Default is true
	 * @param escapeXml
	 */
	public void setEscapeXml(String escapeXml) {
		// Only the exact string "false" disables escaping; null or "FALSE" keeps it on.
		this.escapeXml = !"false".equals(escapeXml);
	}
	
	/**
	 * @param ignoreURLFragments the ignoreURLFragments boolean flag to set
	 */
	public void setIgnoreURLFragments(boolean ignoreURLFragments) {
		this.ignoreURLFragments = ignoreURLFragments;
	}

	/**
	 * Sets if this link is expected to returns a fragment
	 * for selective refresh.
	 * @param selectiveRefresh if this link generates a fragment
	 *        change for selective refresh.
	 */
	public void setSelectiveRefresh(boolean selectiveRefresh) {
		this.selectiveRefresh = selectiveRefresh;
	}
	
	/**
	 * Sets a custom path to be used to generate the link URL.
	 * <p>
	 * If the given path string is empty, the default path of the targeted  
	 * page or operation is used.
	 * <p>
	 * 
	 * @param path
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Sets the comma-separated names of the JSP page context variables that
	 * store the page position values used to compute the parameter bindings.
	 * 
	 * @param position
	 */
	public void setPosition(String position) {
		this.position = position;
	}
	
	/**
	 * @see TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		ServletContext servletContext = pageContext.getServletContext();
		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
		// Get the reference to the RTX engine
		RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);
		// Get the navigation context
		WebNavigationContext navigationContext = WebConstants.NAVIGATION_CONTEXT_KEY.get(pageContext.getRequest());

		// Outside normal request processing no navigation context exists yet. One is built and
		// stored on the request and the thread, so later tags in the same request reuse it.
		if (navigationContext == null) {
			try {
				WebNavigationStatus status = new WebNavigationStatus();
				status.setLinkId(linkId);
				status.setLogicPath(StringUtils.removeStart(request.getServletPath(),"/"));

				navigationContext = new WebNavigationContext(status, rtx);
				navigationContext.registerScopedContext(ContextFactory.createNewRequestContext());
				navigationContext.registerScopedContext(SessionContextProvider.getSessionContext(request, status, rtx));
				ThreadLocalContext.setNavigationStatus(status);
				WebConstants.NAVIGATION_CONTEXT_KEY.set(request, navigationContext);
			} catch (Exception e) {
				throw new JspException("Error creating navigation context", e);
			}

		}
		// Get request context
		ScopedContext wrPageContext = navigationContext.getScopedContext(Scope.REQUEST);
		// Get session context
		ScopedContext wrSessionContext = navigationContext.getScopedContext(Scope.SESSION);
		// Get current navigation status 
		WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(pageContext.getRequest()).getStatus();
		// Check link id and exit if blank
		if (StringUtils.isBlank(linkId)) {
			// A blank link only logs and skips the body, although the navigation context may
			// already have been created above.
			LOG.warn(new StringBuilder("Invalid empty value for \"link\" attribute in <cyderex:Link> tag within page id=").append(status.getLogicPath()).toString());
			return Tag.SKIP_BODY;
		}
		
		boolean useClientPropagation;
		boolean useServerPropagation;
		try {
			// Without a known page service, only server propagation is used.
			if (status.getLogicPath() == null || !rtx.serviceExists(status.getLogicPath())) {
				useClientPropagation = false;
				useServerPropagation = true;
			} else {
				PageService pageService = rtx.getPageService(status.getLogicPath());
				useClientPropagation = pageService.usesClientPropagation();
				useServerPropagation = pageService.usesServerPropagation();
			}
			
			// An async request flag, or an ajax call on a client-propagated page, turns off server
			// propagation even if the page service enables it.
			if ((useClientPropagation && status.isAjax()) || "true".equals(BeanHelper.asString(wrPageContext.get("async")))) {
				// Don't use server propagated state if link is an async link or a client propagated ajax call is running
				useServerPropagation = false;
			}
		} catch (RTXException e) {
			throw new JspException("Error retrieving page service", e);
		}

		// Try to retrieve link info
		Object obj = pageContext.getAttribute(this.linkId);
		if (!(obj instanceof LinkInfo)) {
			try {
				Service linkService = rtx.getService(this.linkId);
				if (linkService instanceof LinkInfoProvider) {
					obj = ((LinkInfoProvider)linkService).getLinkInfo(navigationContext);
				}
			} catch (RTXException e) {
				// A failed lookup is only logged; the tag then outputs nothing and skips its body.
				LOG.error(new StringBuilder("Error retrieving '").append(this.linkId).append("' link info").toString(), e);
			}
		}
		if (!(obj instanceof LinkInfo)) {
			// No link info found: skip body
			return Tag.SKIP_BODY;
		}
		// Obtain LinkInfo metadata
		LinkInfo linkInfo = (LinkInfo)obj;
		try {
			// Get model service
			ModelService ms = rtx.getModelService();
			// Get link module context
			ModuleContext linkModuleContext = getLinkModuleContext(rtx);
			// Get current module context
			ModuleContext currentModuleContext = status.getModuleContext();

			// Compute page position
			String[] positionIndices = StringUtils.split(position != null ? position : "", ",");
			for (int i = 0; i < positionIndices.length; i++) {
				// Each name is replaced by the value of the page attribute it names, e.g.
				// "row,col" gives the values of attributes row and col.
				positionIndices[i] = BeanHelper.asString(pageContext.getAttribute(positionIndices[i]));
			}
			// Compute parameter bindings
			Map<String, Object> targetParams = linkInfo.computeParameterBindings(
					positionIndices,
					selectiveRefresh,
					navigationContext);

			if(!useServerPropagation){
				// Removing through keySet removes the entries from the map. Without server
				// propagation, only parameters the target declares as propagated survive.
				targetParams.keySet().retainAll(linkInfo.getPropagatedTargetParameterNames());
			}

			// Add session parameters
			for (SessionParameter param: ms.getURLSessionParameters()) {
				Object value = wrSessionContext.get(param.id);
				if (value != null)
					targetParams.put(param.id, value);
			}
			// Set start page identifier
			if (linkInfo.isStartPageIdRequiredByTarget()) {
				targetParams.put("sp", status.getLogicPath());
			} else {
				targetParams.remove("sp");
			}
			// Set link id
			if (linkInfo.isLinkIdRequiredByTarget() && !linkInfo.isCompanion() && !linkInfo.isLandmarkLink()) {
				targetParams.put("link", this.linkId);
			} else {
				targetParams.remove("link");
			}
			// Mark link as a companion link
			if (linkInfo.isCompanion() && !linkInfo.isLandmarkLink()) {
				targetParams.put("cmplink", this.linkId);
			} else {
				targetParams.remove("cmplink");
			}
			// Set preserved params
			for (String paramName: ms.getLinkPreservedParameters()) {
				Object value = wrPageContext.get(paramName);
				if (value != null)
					targetParams.put(paramName, value);
			}
			// Set source module context if target module context is different from the current one
			if (currentModuleContext != null && !ObjectUtils.equals(currentModuleContext, linkModuleContext)) {
				// "smc" is added only when the target module context differs from the current one;
				// a null link context with a non-null current context counts as different.
				targetParams.put("smc", currentModuleContext);
			}
			// Set target module context
			if (linkModuleContext != null) {
				// The link's own module context wins, then the current one; with neither, any "mc"
				// binding is dropped.
				targetParams.put("mc", linkModuleContext);
			} else if (currentModuleContext != null) {
				targetParams.put("mc", currentModuleContext);
			} else {
				targetParams.remove("mc");
			}
			// Check if a new multisession should be created
			if (linkInfo.createNewMultiSession()) {
				// A link that starts a new multisession must not carry the current multisession
				// ID.
				targetParams.remove("msessionId");
			}
			// Check if page fragment should be exposed
			if (selectiveRefresh)
				targetParams.put("ajaxRefresh", "true");
			else
				targetParams.remove("ajaxRefresh");
			// Check if fallback parameter should be removed
			SubContextManagerService subContextManager = (SubContextManagerService)rtx.getService("_subContextManager", SubContextManagerService.class);
			// A throwaway navigation context holding only the computed bindings is what the
			// sub-context manager checks. Only when that context is always valid is a fallback key
			// dropped, and only if it belongs to this model: with model ID "m1", "m1.sv" is
			// removed and "m2.sv" is kept.
			NavigationContext targetParamsNC = DefaultNavigationContext.provideNewEmpty(rtx);
			targetParamsNC.getRequestContext().setAll(targetParams);
			if (subContextManager.isContextAlwaysValid(targetParamsNC)) {
				String fallbackSiteViewKey = (String)targetParams.get("fllbck");
				if ( fallbackSiteViewKey != null &&
					 fallbackSiteViewKey.startsWith(ms.getModelId() + ".") )
				{
					targetParams.remove("fllbck");
				}
			}
			
			// Create URI builder
			boolean secureConnection = 
				linkInfo.isSecure() ||
				(linkModuleContext != null && linkModuleContext.isSecure()) ||
				(currentModuleContext != null && currentModuleContext.isSecure());
			UriBuilder url = UriBuilderFactory.newUriBuilder(request, secureConnection, rtx);

			// Check if signature is required
			Signer signer = WebConstants.SIGNER_KEY.get(pageContext);
			if (signer != null) {
				if (RequestSignatureBuilder.isDebugEnabled()) {
					RequestSignatureBuilder.debug(new StringBuilder("Compute signature for link:").append(this.linkId).toString());
				}
				// Signed parameter names are computed from the same propagation and refresh flags
				// as the bindings, so they name the same set.
				url.setSigner(new DefaultUriSigner(signer, false));
				url.setSignedParameters(Actions.getParameterBindingNames(
						linkInfo, 
						useServerPropagation,
						selectiveRefresh, 
						rtx));
			}
			// Check if context path must be aligned to external model
			if (ms.isSubModel()) {
				RTXApplication application = rtx.getApplication();
				// For a sub-model the URL becomes host-absolute under "/<application>/<model>/".
				url.setContextPath(new StringBuilder("/")
					.append(application.getName())
					.append("/")
					.append(application.getModelName(ms.getModelId()))
					.append("/").toString());
				url.setHostAbsolute(true);
			}
			// Build URL path
			if (!StringUtils.isBlank(this.path)) {
				// Set override path
				url.setPath(this.path + ms.getApplicationServerModel().getUrlExt());
			} else {
				// Compute URL fragments path
				String[] fragmentPath = null;
				if (!ignoreURLFragments && rtx.getModelService().useURLFragments()) {
					fragmentPath = URLFragmentsHelper.computePath(
							linkInfo.getTargetId(),
							servletContext,
							wrSessionContext,
							targetParams);				
				}
				// Build URL
				if (!ArrayUtils.isEmpty(fragmentPath)) {
					// A non-empty fragment path takes precedence; otherwise the target's URL name
					// is used, falling back to the target ID, plus the server URL extension.
					url.setPath(fragmentPath);
				} else {
					url.setPath(StringUtils.defaultIfEmpty(ms.getURLName(linkInfo.getTargetId()), linkInfo.getTargetId()) + ms.getApplicationServerModel().getUrlExt());
				}
			}
			// Add normal parameters
			url.addParameters(targetParams);
			// Build location hash
			List<String> fragmentParams = new ArrayList<String>();
			// With client propagation the link ID travels in the hash when it is not a query
			// parameter. The hash starts with "!", e.g. "#!link=x&ajax=true".
			if (useClientPropagation && !targetParams.containsKey("link")) {
				// Add link id as parameter
				fragmentParams.add("link="+linkId);
			}
			// Any one of the page flags declared by PageTEI marks the link as ajax.
			if (Boolean.TRUE.equals(pageContext.getAttribute("wrAjax")) || Boolean.TRUE.equals(pageContext.getAttribute("wrAjaxCalling"))
					|| Boolean.TRUE.equals(pageContext.getAttribute("wrBoxed"))) {
				// Add ajax flag
				fragmentParams.add("ajax=true");
			}
			if (!fragmentParams.isEmpty()) {
				// Add location hash to URL
				url.setFragment("!"+ StringUtils.join(fragmentParams, '&'));
			}
			// Build the URL
			String urlString = this.escapeXml ? StringEscapeUtils.escapeXml(response.encodeURL(url.build())) : response.encodeURL(url.build());
			// Save result on page attribute or writer
			if (this.getId() != null) {
				// With an id, the URL is exposed to the body and removed again in doEndTag;
				// without one it is written straight to the output.
				pageContext.setAttribute(this.getId(), urlString);
				return Tag.EVAL_BODY_INCLUDE;
			} else {
				try {
					pageContext.getOut().write(urlString);
					return Tag.EVAL_BODY_INCLUDE;
				} catch (IOException e) {
					throw new JspException(e);
				}
			}
		} catch (Exception e) {
			// Every failure, including the JspException from a failed write, is wrapped again
			// here.
			throw new JspException("Could not build query string", e);
		}
	}
		
	/**
	 * Get referenced module context
	 * 
	 * @param rtx
	 * @return the module context, or <code>null</code> if none is referenced
	 */
	private ModuleContext getLinkModuleContext(RTXManager rtx) {
		if (StringUtils.isBlank(contextSuffix))
			return null;
		// A page attribute with this name holding another type throws ClassCastException here.
		ModuleContext moduleContext = (ModuleContext)pageContext.getAttribute(contextSuffix);
		if (moduleContext == null) {
			try {
				moduleContext = ModuleContext.provideNew(contextSuffix, rtx);
				pageContext.setAttribute(contextSuffix, moduleContext);
			} catch (Exception e) {
				// Ignored: the module context is left as obtained so far
			}
		}
		return moduleContext;
	}
	
	/**
	 * Gets the value of the request parameter or attribute with given name.
	 * 
	 * @param request
	 * @param name the name of the attributed to retrieve
	 * @return the value of the attribute or an empty string if not found
	 *         
	 */
	protected String getRequestAttributeOrParameter(HttpServletRequest request, String name) {
		// A request attribute takes precedence over a parameter of the same name; a missing value
		// becomes "".
		String currentValue = BeanHelper.asString(request.getAttribute(name));
		if (currentValue == null)
			currentValue = BeanHelper.asString(request.getParameter(name));
		// Normalize null value
		if (currentValue == null)
			return "";
		return currentValue;
	}
	
	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() throws JspException {
		if(getId()!=null) {
			// Limits the URL variable to the tag body.
			pageContext.removeAttribute(getId());
		}
		return Tag.EVAL_PAGE;
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#release()
	 */
	@Override
	public void release() {
		this.linkId = null;
		this.path = null;
		this.position = null;
		super.release();
	}

}
