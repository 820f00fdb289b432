/*
 * Declares for the link tag a nested String scripting variable named by the tag's id, or no
 * variable when the id is blank or the literal "null".
 */
package com.cyderex.web.mvc.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import org.apache.commons.lang.StringUtils;

/**
 * @tei.tag  class="com.cyderex.web.mvc.tags.LinkTEI"
 */
public class LinkTEI extends TagExtraInfo {

	@Override
	public VariableInfo[] getVariableInfo(TagData data) {
		String var = data.getId();
		// declare a variable only for a real, non-blank id
		if (StringUtils.isNotBlank(var) && !"null".equals(var)) {
			return new VariableInfo[] { new VariableInfo(var,
					"java.lang.String", true, VariableInfo.NESTED) };
		}
		return new VariableInfo[0];
	}

}
