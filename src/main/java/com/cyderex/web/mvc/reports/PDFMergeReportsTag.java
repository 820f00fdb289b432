/*
 * JSP body tag that turns an XML list of URLs into one merged PDF. Each distinct URL is included
 * into the current request with its output discarded, and the included resources add generated PDF
 * files to a list published as a request attribute. The tag concatenates those files in list order
 * into a temporary PDF with iText and stores it in the session under a random
 * 'wr-report/<n>/Report.pdf' key, the form ReportServlet looks up, then redirects the browser to
 * that key. The per-URL temporary files are deleted whether or not merging succeeds.
 */
package com.cyderex.web.mvc.reports;

import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.VolatileResources;
import com.cyderex.rtx.context.Scope;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullWriter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PDFMergeReportsTag extends BodyTagSupport {

    private static final long serialVersionUID = 45071300518615809L;

    private static final Log LOG = LogFactory.getLog(PDFMergeReportsTag.class);

    /**
     * The domain is ignored.
     */
    public void setDomain(String domain) {
    }

    /**
     * Buffers the body so doAfterBody can read it as XML.
     */
    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    /**
     * The XML is like:
     * <MergeReports>
     *   <URLSet>
     *     <URL>/struts/BookReport.jsp</URL>
     *     <URL>/struts/BookReport.jsp?filter=1234&amp;foo=bar</URL>
     *     <URL>/struts/person/EditPersonView.jsp?oid=1234</URL>
     *   </URLSet>
     * </MergeReports>
     */
    public int doAfterBody() throws JspException {
        // Runs after the body is buffered and either returns SKIP_BODY after redirecting or
        // throws; every failure, checked or not, ends up wrapped in a JspException.
        LOG.debug("Merge report tag started");
        // Filled by the included resources through the request attribute set below; its order is
        // the page order of the merged PDF, and every file in it is deleted in the finally block.
        List tempSubReportFiles = new ArrayList();
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
        WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        HttpSession session = pageContext.getSession();
        ServletContext servletContext = session.getServletContext();
        RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);
        InputStream jasperStream = null;
        OutputStream tempFileStream = null;
        try {
            // Parse the XML specification
            Document urlsDoc = null;
            BodyContent bodyContent = getBodyContent();
            try {
                urlsDoc = JRXmlUtils.parse(new InputSource(bodyContent.getReader()));
            } catch (JRException e) {
                throw new JspException(e);
            }
            // Clearing the body keeps the XML out of the page output.
            bodyContent.clearBody();
            if (urlsDoc == null) {
                throw new JspException("Unable to parse the XML content of the MergeReports tag");
            }
            Element rootElement = urlsDoc.getDocumentElement();
            // The document root itself must be URLSet; only its direct URL element children are
            // read, and other nodes are ignored.
            if (rootElement != null && "URLSet".equals(rootElement.getTagName())) {
                // Extract the included URLs
                List urls = new ArrayList();
                Set urlSet = new HashSet();
                NodeList nodes = rootElement.getChildNodes();
                int nodeCount = nodes.getLength();
                LOG.debug("Merge report session id: " + session.getId());
                for (int i = 0; i < nodeCount; i++) {
                    Node node = nodes.item(i);
                    if (node instanceof Element && "URL".equals(node.getNodeName())) {
                        String url = getTextContent(node);
                        // Skip duplicate URLs
                        if (urlSet.add(url)) {
                            urls.add(url);
                        }
                    }
                }
                // Maps each temporary file to the URL whose inclusion produced it, used only to
                // name the URL when a file is not valid PDF.
                Map urlsByTempFiles = new HashMap();
                request.setAttribute("com.cyderex.web.mvc.MERGE_REPORT_LIST", tempSubReportFiles);
                context.getScopedContext(Scope.REQUEST);
                // The flag is on only while the includes run and is reset in the finally block
                // even if an include fails.
                WebConstants.INCLUDED_REQUEST.set(request, true);
                try {
                    for (int i = 0; i < urls.size(); i++) {
                        LOG.debug("Merge report computing URL: " + urls.get(i));
                        RequestDispatcher dispatcher = request.getRequestDispatcher(urls.get(i).toString());
                        NullHttpServletResponseWrapper nullResponse = new NullHttpServletResponseWrapper(response);
                        // The navigation context attribute is cleared before each include so the
                        // included resource does not see this page's context; the original is put
                        // back after the loop.
                        WebConstants.NAVIGATION_CONTEXT_KEY.set(request, null);
                        dispatcher.include(request, nullResponse);
                        // A sendRedirect from the included resource is captured by the wrapper,
                        // and its target, with the context path stripped, is included once more; a
                        // redirect from that second include is not followed.
                        if (nullResponse.getRelativeRedirectLocation(request) != null) {
                            dispatcher = request.getRequestDispatcher(nullResponse.getRelativeRedirectLocation(request));
                            nullResponse = new NullHttpServletResponseWrapper(response);
                            dispatcher.include(request, nullResponse);
                        }
                        // Files added during this URL's includes are those past the entries
                        // already mapped; if two were mapped and the list now holds five, indices
                        // 2 to 4 map to this URL.
                        for (int j = urlsByTempFiles.size(); j < tempSubReportFiles.size(); j++) {
                            urlsByTempFiles.put(tempSubReportFiles.get(j), urls.get(i));
                        }
                    }
                } finally {
                    WebConstants.INCLUDED_REQUEST.set(request, false);
                }
                WebConstants.NAVIGATION_CONTEXT_KEY.set(request, context);
                // The merged file is registered with the navigation context as a volatile resource
                // and is not deleted here, since the session entry points to it.
                File tempFile = File.createTempFile("wr-report", ".pdf");
                VolatileResources.register(WebConstants.NAVIGATION_CONTEXT_KEY.get(request), tempFile);
                try {
                    tempFileStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                } catch (IOException e) {
                    throw new JspException("Could not open an output stream on file: " + tempFile);
                }
                com.lowagie.text.Document document = new com.lowagie.text.Document();
                PdfCopy writer = new PdfCopy(document, tempFileStream);

                document.open();
                for (Iterator i = tempSubReportFiles.iterator(); i.hasNext();) {
                    InputStream in = null;
                    File tempSubReportFile = (File) i.next();
                    try {
                        in = new BufferedInputStream(new FileInputStream(tempSubReportFile));
                        PdfReader reader = new PdfReader(in);
                        // Resolves named destinations in the source so links that use them still
                        // work after the pages are copied.
                        reader.consolidateNamedDestinations();
                        int n = reader.getNumberOfPages();
                        // iText numbers pages from 1, so j is incremented before use and runs 1 to
                        // n.
                        for (int j = 0; j < n;) {
                            j++;
                            PdfImportedPage importedPage = writer.getImportedPage(reader, j);
                            writer.addPage(importedPage);
                        }
                    } catch (IOException e2) {
                        // The unreadable file's content is logged with its URL, then the failure
                        // is rethrown as an IOException that points to the log.
                        logWrongPDFException(tempSubReportFile, (String) urlsByTempFiles.get(tempSubReportFile));
                        throw new IOException(StringUtils.defaultString(e2.getMessage()) + " See log for details.");
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
                document.close();

                // Store the result and return the URL of the report
                Random random = new Random();
                String key;
                // Draws random numbers until the key is not already a session attribute, so an
                // earlier report in the same session is not overwritten.
                do {
                    key = "wr-report/" + Math.abs(random.nextInt()) + "/Report.pdf";
                } while (session.getAttribute(key) != null);
                session.setAttribute(key, tempFile);
                LOG.debug("Redirecting to report servlet");
                UriBuilder url = UriBuilderFactory.newUriBuilder(request, rtx).
                    setPath(key);
                // An absolute URL is built when the model service uses URL fragments.
                if (rtx.getModelService().useURLFragments()) {
                    url.setAbsolute(true);
                }
                response.sendRedirect(response.encodeRedirectURL(url.build()));
                return SKIP_BODY;
            } else {
                throw new JspException("The MergeReports tag requires a root element named URLSet");
            }
        } catch (Throwable e) {
            throw new JspException(e);
        } finally {
            // Closes the streams and deletes every per-URL file on success or failure; the merged
            // file stays for the session.
            IOUtils.closeQuietly(jasperStream);
            IOUtils.closeQuietly(tempFileStream);
            for (Iterator i = tempSubReportFiles.iterator(); i.hasNext();) {
                File file = (File) i.next();
                file.delete();
            }
        }
    }

    /**
     * Logs the text between the first '<!--' and the last '-->' after it, or the whole file when
     * no '<!--' is found or it ends the file. Any error while reading is swallowed so the caller's
     * exception is the one reported.
     */
    private void logWrongPDFException(File tempSubReportFile, String url) {
        try {
            String content = FileUtils.readFileToString(tempSubReportFile);
            String toLog = StringUtils.substringAfter(content, "<!--");
            if (!toLog.equals("")) {
                toLog = StringUtils.substringBeforeLast(toLog, "-->");
            } else {
                toLog = content;
            }
            LOG.error("Unable to read a PDF navigating the URL " + url + SystemUtils.LINE_SEPARATOR + toLog, null);
        } catch (Throwable e) {
        }

    }

    /**
     * Joins text and CDATA children; references to the five predefined XML entities become their
     * characters, while other entity references and child elements are dropped, so 'a', &amp; and
     * 'b' yield 'a&b'.
     */
    private String getTextContent(Node node) {
        NodeList nodeList = node.getChildNodes();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node childNode = nodeList.item(i);
            switch (childNode.getNodeType()) {
            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE:
                buffer.append(childNode.getNodeValue());
                break;
            case Node.ENTITY_REFERENCE_NODE:
                if (childNode.getNodeName().equals("amp")) {
                    buffer.append('&');
                } else if (childNode.getNodeName().equals("lt")) {
                    buffer.append('<');
                } else if (childNode.getNodeName().equals("gt")) {
                    buffer.append('>');
                } else if (childNode.getNodeName().equals("apos")) {
                    buffer.append('\'');
                } else if (childNode.getNodeName().equals("quot")) {
                    buffer.append('"');
                }
                break;
            }
        }
        return buffer.toString();
    }

    /**
     * Response handed to included resources. It discards body output, flushes, resets, and content
     * type, length, encoding and locale changes, and it records a redirect instead of sending it.
     */
    private class NullHttpServletResponseWrapper extends HttpServletResponseWrapper {
        private PrintWriter nullWriter = new PrintWriter(new NullWriter());
        private String redirectLocation;
        private ServletOutputStream nullStream = new ServletOutputStream() {
            public void write(int b) throws IOException {
            }
        };

        public NullHttpServletResponseWrapper(HttpServletResponse response) {
            super(response);
        }

        public void flushBuffer() throws IOException {
        }

        public ServletOutputStream getOutputStream() throws IOException {
            return nullStream;
        }

        public PrintWriter getWriter() throws IOException {
            return nullWriter;
        }

        public void setCharacterEncoding(String charset) {
        }

        public void setContentLength(int len) {
        }

        public void setContentType(String type) {
        }

        /**
         * Does nothing, so that the included resources cannot reset the response.
         */
        public void reset() {
        }

        public void resetBuffer() {
        }

        public void setLocale(Locale loc) {
        }

        public void sendRedirect(String location) throws IOException {
            redirectLocation = location;
        }

        /**
         * Strips a leading context path so the result can go to getRequestDispatcher, for example
         * '/app/x.jsp' with context '/app' gives '/x.jsp'. The context path is passed through
         * encodeRedirectUrl before the prefix check, and the stored location is rewritten, so
         * later calls return the stripped form.
         */
        String getRelativeRedirectLocation(HttpServletRequest request) {
            if (redirectLocation == null) {
                return null;
            }
			String contextPath = encodeRedirectUrl(request.getContextPath());
			if (redirectLocation.startsWith(contextPath)) {
                redirectLocation = redirectLocation.substring(contextPath.length());
            }
            return redirectLocation;
        }
    }

}
