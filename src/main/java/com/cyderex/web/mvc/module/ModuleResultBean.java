package com.cyderex.web.mvc.module;

import com.cyderex.rtx.beans.DefaultOperationBean;

import org.apache.commons.lang.StringUtils;

/**
 * The DefaultOperationBean returned as a result of a module.
 */
public final class ModuleResultBean extends DefaultOperationBean {
  /**
   * Generated serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Appended to a module id to form the key of its result bean, e.g. "modA.RESULT_BEAN".
   */
  public static final String RESULT_BEAN_KEY_SUFFIX = ".RESULT_BEAN";
  /**
   * Stores the collector result code followed by the collector id.
   */
  public void setResultCollectorCode(String resultCode, String id) {
    // A null or empty code becomes "success"; ("done", "c1") stores "done.c1".
    put("collectorCode", new StringBuilder(StringUtils.defaultIfEmpty(resultCode, "success")).append(".").append(id).toString());
  }

  public String getResultCollectorCode() {
    return (String) safeGet("collectorCode");
  }
}
