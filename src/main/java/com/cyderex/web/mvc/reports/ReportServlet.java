/*
 * Streams a generated report file to the client, located by a key built from the request path. The
 * file comes from a session attribute, or else a servlet context attribute, named 'wr-report/'
 * plus the path info, and the file extension selects the content type.
 */
package com.cyderex.web.mvc.reports;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(ReportServlet.class);

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        FileInputStream inStream = null;
        try {
            LOG.debug("Report servlet session id: " + request.getSession().getId());
            ServletOutputStream outStream = response.getOutputStream();
            String pathInfo = request.getPathInfo();
            // Drops the leading slash, so a path info of '/123/Report.pdf' gives the key
            // 'wr-report/123/Report.pdf'.
            pathInfo = pathInfo != null && pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
            if (pathInfo == null) {
                throw new ServletException("Unspecified key");
            }
            // Only .pdf, .rtf and .xls keys are accepted, and any other ending is rejected before
            // the lookup.
            if (pathInfo.endsWith(".pdf")) {
                response.setContentType("application/pdf");
            } else if (pathInfo.endsWith(".rtf")) {
                response.setContentType("application/rtf");
            } else if (pathInfo.endsWith(".xls")) {
                response.setContentType("application/vnd.ms-excel");
            } else {
                throw new ServletException("The key does not end with '.pdf' or '.xls'");
            }
            String key = "wr-report/" + pathInfo;
            // The session is searched first, then the servlet context, so a session entry wins
            // when both exist.
            File file = (File) request.getSession().getAttribute(key);
            if (file == null) {
                file = (File) getServletContext().getAttribute(key);
                if (file == null) {
                    throw new ServletException("The key '" + key + "' does not address a PDF or XLS report");
                }
            }

            inStream = new FileInputStream(file);
            // The content length comes from the file size on disk.
            response.setContentLength((int) file.length());
            byte[] buffer = new byte[2048];
            int length;
            // Copies the file in 2 KB chunks until read returns -1; the input is closed in the
            // finally block and close errors are ignored.
            while ((length = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, length);
            }
            outStream.flush();
            return;
        } catch (IOException e) {
            throw new ServletException(e);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException silent) {
                }
            }
        }
    }

}
