package com.cyderex.web.mvc.reports;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import org.apache.commons.lang.StringUtils;

/**
 * Tag extra info to define the context variable exported by the report tag.
 */
public class ReportTEI extends TagExtraInfo {

	private static final VariableInfo[] EMPTY_VARIABLE_INFO_ARRAY = new VariableInfo[]{};

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(javax.servlet.jsp.tagext.TagData)
	 */
	public VariableInfo[] getVariableInfo(TagData data) {
		String id = data.getId();
		// With no id attribute no scripting variable is declared; otherwise a String named after
		// the id becomes visible after the end tag.
		if (StringUtils.isBlank(id)){
			return EMPTY_VARIABLE_INFO_ARRAY;
		}
		
		return new VariableInfo[]{new VariableInfo(id, "java.lang.String", true, VariableInfo.AT_END)};
	}
}
