package com.cyderex.web.mvc.controllers.admin;

import com.cyderex.data.model.DomainModel;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.Scope;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.exceptions.WebException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Common interface declaration for administration sections.
 * 
 */
public abstract class AdminSection {

	/**
	 * Boolean attribute name used to signal that there was a failure in 
	 * link execution.
	 */
	protected static final String HANDLE_LINK_FAILED_KEY = "handleLinkFailed";
	
	/**
	 * Logger instance.
	 */
	private final Log log;

	/**
	 * Also names the request attribute that holds this section's bean map, so ids must differ
	 * between sections.
	 */
	protected final String id;
	
	protected WebNavigationContext context;
	
	protected RTXManager rtx;
	
	protected DomainModel domainModel;

	/**
	 * Constructor.
	 * 
	 * @param id unique id of the section
	 * @param context the current context
	 * @param rtx RTX manager
	 * @throws WebException
	 * @throws RTXException
	 */
	protected AdminSection(String id, WebNavigationContext context, RTXManager rtx) throws WebException, RTXException {
		this.id = id;
		this.context = context;
		this.rtx = rtx;
		// The domain model is read once, when the section is built.
		domainModel = rtx.getModelService().getDomainModel();
		log = LogFactory.getLog(getClass());
	}

	/**
	 * Prepare section contents.
	 * 
	 * @param bean the form bean
	 * @throws WebException
	 * @throws RTXException
	 */
	public final void computeContents(AdminFormBean bean) throws WebException, RTXException {
		// The map lives in a request attribute. It lasts for the current request only, and
		// repeated calls share it.
		Map<String, Object> sectionBean = getSectionBean(context);
		computeContents(bean, sectionBean);
	}

	/**
	 * Prepare section contents into section bean map.
	 * 
	 * @param bean the form bean
	 * @param sectionBean the section bean
	 */
	protected abstract void computeContents(AdminFormBean bean, Map<String, Object> sectionBean);

	/**
	 * Handle a link of the section. If all checks are passed, and the link corresponds to the action to be executed, 
	 * true is returned.
	 * 
	 * @param linkId id of the link to handle
	 * @param request current HTTP request
	 * @param bean the form bean
	 * @return true if the link was handled
	 * @throws WebException
	 * @throws RTXException
	 */
	public boolean handleLink(String linkId, HttpServletRequest request, AdminFormBean bean) throws WebException, RTXException {
		// Default for sections without links. Returning false lets the controller offer the link
		// to the next section.
		return false;
	}
	
	/**
	 * Log a message at DEBUG level.
	 * 
	 * @param message message to log
	 */
	protected void logDebug(String message) {
		log.debug(message);
	}

	/**
	 * Log a message at ERROR level.
	 * 
	 * @param message message to log
	 * @param t exception to log
	 */
	protected void logError(String message, Throwable t) {
		log.error(message, t);
	}

	/**
	 * Obtain the bean map object associated with this section.
	 * 
	 * @param context current context
	 * @return section bean
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getSectionBean(WebNavigationContext context) {
		// Requires the servlet request to be stored in the context's request scope under
		// "HTTP_SERVLET_REQUEST".
		HttpServletRequest request = (HttpServletRequest) context.get("HTTP_SERVLET_REQUEST", Scope.REQUEST);
		Map<String, Object> sectionBean = (Map<String, Object>) request.getAttribute(id);
		// Created on first access and stored, so later calls in the same request get the same map.
		if (sectionBean == null) {
			sectionBean = new HashMap<String, Object>();
			request.setAttribute(id, sectionBean);
		}
		return sectionBean;
	}

	/**
	 * Indicate that link handling has failed.
	 * 
	 * @param request current HTTP request
	 */
	protected void handleLinkFailed(HttpServletRequest request) {
		// The controller checks this flag after link handling. When it is set, the page is
		// rendered instead of redirecting.
		request.setAttribute(HANDLE_LINK_FAILED_KEY, Boolean.TRUE);
	}
}
