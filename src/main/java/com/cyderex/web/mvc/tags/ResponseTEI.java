/*
 * Declares to the JSP container the seven scripting variables that the response tag sets as page
 * attributes. The names are package-visible constants, so ResponseTag writes its attributes under
 * matching names. Each variable is declared as new and becomes available after the tag ends.
 */
package com.cyderex.web.mvc.tags;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the scripting variables exposed by the response tag.
 */
public class ResponseTEI
extends TagExtraInfo {

  static final String CLOSED_WINDOWS = "closedWindows";
  static final String OPENED_WINDOWS = "openedWindows";
  static final String UPDATED_WINDOW_NAME = "updatedWindowName";
  static final String CONTENT_LOCATION = "contentLocation";
  static final String CONTENT_STRING = "contentString";
  static final String CONTENT_TYPE = "contentType";
  static final String CONTENT_LENGTH = "contentLength";

  @Override
  public VariableInfo[] getVariableInfo(TagData data) {
    List<VariableInfo> variables = new ArrayList<VariableInfo>();
    variables.add(new VariableInfo(CLOSED_WINDOWS,
      List.class.getName(), true, VariableInfo.AT_END));
    variables.add(new VariableInfo(OPENED_WINDOWS,
      List.class.getName(), true, VariableInfo.AT_END));
    variables.add(new VariableInfo(UPDATED_WINDOW_NAME,
      String.class.getName(), true, VariableInfo.AT_END));
    variables.add(new VariableInfo(CONTENT_LOCATION,
      String.class.getName(), true, VariableInfo.AT_END));
    variables.add(new VariableInfo(CONTENT_STRING,
      String.class.getName(), true, VariableInfo.AT_END));
    variables.add(new VariableInfo(CONTENT_TYPE,
      String.class.getName(), true, VariableInfo.AT_END));
    variables.add(new VariableInfo(CONTENT_LENGTH,
      Integer.class.getName(), true, VariableInfo.AT_END));
    return variables.toArray(
      new VariableInfo[variables.size()]);
  }

}
