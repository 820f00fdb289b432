/*
 * Tells the JSP container which scripting variables a page tag exposes. The tag's id names a
 * String variable, with a default name used when the id is blank. Fixed-name variables for the
 * window name, the ajax and boxed flags and the client application name are added after it.
 */
package com.cyderex.web.mvc.tags;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import org.apache.commons.lang.StringUtils;

/**
 * CydeRex tag extra information.
 */
public class PageTEI extends TagExtraInfo {
	
	public static final String DEFAULT_BASE_URI_ID = "wrBaseURI";
	public static final String FORM_CONTEXT_PATH = "wrFormContextPath";
	public static final String CURRENT_WINDOW_ID = "wrCurrentWindowName";
	public static final String AJAX_ID = "wrAjax";
	public static final String AJAX_CALLING_ID = "wrAjaxCalling";
	public static final String BOXED_ID = "wrBoxed";
	public static final String CLIENT_APP_NAME_ID = "wrClientAppName";

	/**
	 * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(javax.servlet.jsp.tagext.TagData)
	 */
	public VariableInfo[] getVariableInfo(TagData data) {
		List<VariableInfo> variables = new ArrayList<VariableInfo>();
		
		String id = data.getId();
		// Create page context attribute with return URL
		if(StringUtils.isBlank(id) || "null".equals(id)) {
			id = DEFAULT_BASE_URI_ID;
		}
		// With declare set to true and AT_BEGIN scope, each variable is newly declared and usable
		// from the start tag onward.
		variables.add(new VariableInfo(id, "java.lang.String", true, VariableInfo.AT_BEGIN));
		variables.add(new VariableInfo(CURRENT_WINDOW_ID, "java.lang.String", true, VariableInfo.AT_BEGIN));
		variables.add(new VariableInfo(AJAX_ID, "java.lang.Boolean", true, VariableInfo.AT_BEGIN));
		variables.add(new VariableInfo(BOXED_ID, "java.lang.Boolean", true, VariableInfo.AT_BEGIN));
		variables.add(new VariableInfo(CLIENT_APP_NAME_ID, "java.lang.String", true, VariableInfo.AT_BEGIN));
		
		return variables.toArray(new VariableInfo[variables.size()]);
	}
}
