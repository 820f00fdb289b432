/*
 * Produces a response's content and then describes window changes. When the request names a
 * content JSP, it is forwarded into a buffering response. The result becomes a redirect location,
 * a temporary file reached through the resource servlet path, or inline text with its type and
 * length when the base content type is listed as inline. Without a content JSP, the content URL
 * attribute is passed through. Multi-page state then gives closed and opened window beans and the
 * reached window name; without it both window lists are empty.
 */
package com.cyderex.web.mvc.tags;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.VolatileResources;
import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.page.MultiPageManagerService;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.resource.HttpServletResponseBuffer;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class ResponseTag
extends TagSupport {

  private static final long serialVersionUID = -8122490106562188052L;

  private static final String DEFAULT_RESPONSE_FILE_NAME = "Response";

  /**
   * Content types, without parameters, that are rendered inline; empty by default, so every
   * non-redirect buffered result goes to a temporary file.
   */
  private Set<String> inlineTypes = Collections.emptySet();

  /**
   * Splits on commas and trims spaces around them: "text/html, text/plain" gives two types, but
   * spaces at the very start or end of the whole string are kept. Null resets the set to empty.
   */
  public void setInlineTypes(String inlineTypes) {
    if (inlineTypes != null) {
      this.inlineTypes = new HashSet<String>(
          Arrays.asList(inlineTypes.split("\\s*,\\s*")));
    } else {
      this.inlineTypes = Collections.emptySet();
    }
  }

  public int doStartTag() throws JspException {
    ServletRequest request =
      pageContext.getRequest();
    HttpServletResponse response =
      (HttpServletResponse) pageContext.getResponse();
    String contentJSP = (String)
      request.getAttribute(
        "com.cyderex.web.mvc.PAGE_CONTENT_JSP_KEY");
    String contentURL = (String)
      request.getAttribute(
        "com.cyderex.web.mvc.PAGE_CONTENT_URL_KEY");
    if (contentJSP != null) {
      HttpServletResponseBuffer responseBuffer =
        new HttpServletResponseBuffer(response);
      RequestDispatcher rd =
        request.getRequestDispatcher(contentJSP);
      try {
        rd.forward(request, responseBuffer);
      } catch (Exception e) {
        throw new JspException(
          "Error evaluating content JSP '" + contentJSP + '\'', e);
      }
      // Drops parameters so "text/html; charset=UTF-8" is matched as "text/html".
      String pureResponseContentType = StringUtils.substringBefore(
          responseBuffer.getContentType(), ";");
      String responseContentDisposition =
          (String) responseBuffer.getBufferedHeaderValue("Content-Disposition");
      // A redirect wins over both file and inline handling.
      if (responseBuffer.getRedirectLocation() != null) {
        pageContext.setAttribute(
          ResponseTEI.CONTENT_LOCATION, responseBuffer.getRedirectLocation());
      } else if (!inlineTypes.contains(pureResponseContentType)) {
        String tempFileUrl;
        try {
          tempFileUrl =
            createTemporaryContentFile(contentJSP, responseBuffer.getContentType(),
                responseContentDisposition,
                responseBuffer.getBufferedOutputBytes(),
                (HttpServletRequest) request);
        } catch (Exception e) {
          throw new JspException(
            "Error creating temporary content file", e);
        }
       pageContext.setAttribute(
         ResponseTEI.CONTENT_LOCATION, tempFileUrl);
      } else {
        pageContext.setAttribute(ResponseTEI.CONTENT_STRING, responseBuffer.getBufferedOutputString());
        pageContext.setAttribute(ResponseTEI.CONTENT_TYPE, pureResponseContentType);
        pageContext.setAttribute(ResponseTEI.CONTENT_LENGTH, responseBuffer.getContentLength());
      }
    } else {
      // Without a content JSP, the content URL attribute, as found on the request, becomes the
      // content location.
      pageContext.setAttribute(
        ResponseTEI.CONTENT_LOCATION, contentURL);
    }

    MultiPageManagerService.MultiPageState multiPageState =
      WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus().
        getMultiPageState();
    if (multiPageState != null) {
      List<Map<String, Object>> closeWindows = new ArrayList<Map<String, Object>>();
      List<ScopedId> closedPages = multiPageState.getClosedPages();
      for (ScopedId ref : closedPages) {
        closeWindows.add(createWindowBean(ref, null));
      }
      pageContext.setAttribute(ResponseTEI.CLOSED_WINDOWS, closeWindows);

      // openedWindows is set only when a page was opened, and the updated window name only in this
      // branch; the else branch sets just the two empty lists.
      if (multiPageState.getOpenedPage() != null) {
        Map<String, String> winParams = multiPageState.getOpenedWindowParams();
        Map<String, Object> win = createWindowBean(multiPageState.getOpenedPage(), winParams);
        pageContext.setAttribute(ResponseTEI.OPENED_WINDOWS, Collections.singletonList(win));
      }
      pageContext.setAttribute(ResponseTEI.UPDATED_WINDOW_NAME,
        multiPageState.getReachedPage().toString());
    } else {
      pageContext.setAttribute(ResponseTEI.CLOSED_WINDOWS, Collections.emptyList());
      pageContext.setAttribute(ResponseTEI.OPENED_WINDOWS, Collections.emptyList());
    }
    return SKIP_BODY;
  }

  public int doEndTag() throws JspException {
    return EVAL_PAGE;
  }

  /**
   * Writes the content to a new temp file and registers it with the navigation context's volatile
   * resources before writing. It stores the file in the session under its name, with ":type" and
   * ":disposition" entries when those are present, and returns the resource servlet path plus the
   * file name. getSession creates a session when none exists.
   */
  private String createTemporaryContentFile(
    String fileName,
    String contentType,
    String contentDisposition,
    byte[] content,
    HttpServletRequest request)
  throws Exception {
    HttpSession session =
      request.getSession();
    ServletContext servletContext =
      session.getServletContext();
    RTXManager rtx = WebConstants.RTX_KEY.
      get(servletContext);
    // "/WEB-INF/x/report.jsp" gives prefix "report.jsp"; a name with no "/" or ending in "/" gives
    // "Response".
    fileName =
      StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(fileName, "/"),
        DEFAULT_RESPONSE_FILE_NAME);
    File tempFile = File.createTempFile(fileName +
      '_', ".dat");
    VolatileResources.register(
      WebConstants.NAVIGATION_CONTEXT_KEY.get(request), tempFile);
    FileUtils.writeByteArrayToFile(tempFile, content);
    session.setAttribute(tempFile.getName(), tempFile);
    if (contentType != null) {
        session.setAttribute(tempFile.getName() + ":type", contentType);
    }
    if (contentDisposition != null) {
        session.setAttribute(tempFile.getName() + ":disposition", contentDisposition);
    }
    String resourceServletPath = WebConstants.RESOURCE_SERVLET_PATH_KEY.get(
        pageContext.getServletContext());
    UriBuilder url = UriBuilderFactory.newUriBuilder(request, rtx);
    url.setPath(resourceServletPath + "/" + tempFile.getName());
    // The URL is absolute only when the model service uses URL fragments.
    if (rtx.getModelService().useURLFragments()) {
      url.setAbsolute(true);
    }
    return url.build();
  }

  /**
   * Builds a window map with "name" as the page reference string and "params", which is null for
   * closed windows.
   */
  private Map<String, Object> createWindowBean(ScopedId pageRef, Map<String, String> params) {
    assert pageRef != null;
    Map<String, Object> win = new HashMap<String, Object>();
    win.put("name", pageRef.toString());
    win.put("params", params);
    return win;
  }

}
