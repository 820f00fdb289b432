package com.cyderex.web.mvc.resource;

/**
 * Special parameters that may be in the request query string.
 */
public interface RequestParameters {

	/**
	 * Specifies the start page.
	 */
	public static final String START_PAGE_PARAMETER = "sp";

	/**
	 * Indicates a serialized module context the request start from, used in
	 * case of redirects.
	 */
	public static final String START_MODULE_CONTEXT_PARAMETER = "smc";

	/**
	 * The serialized module context.
	 */
	public static final String MODULE_CONTEXT_PARAMETER = "mc";

	/**
	 * The condition macros.
	 */
	public static final String CONDITIONS_PARAMETER = "conditions";

	/**
	 * The link ID.
	 */
	public static final String LINK_ID_PARAMETER = "link";
	
	/**
	 * The ajax auxiliary request parameter.
	 */
	public static final String AJAX_PARAMETER = "ajax";
	
	/**
	 * The ajax auxiliary request parameter.
	 */
	public static final String AJAX_REFRESH_PARAMETER = "ajaxRefresh";
	
}
