/*
 * Front controller that wraps Spring's DispatcherServlet with CydeRex thread-context handling.
 * init runs Spring's setup, then ApplicationInitializer, then caches the RTXManager held in the
 * servlet context and fixes the request encoding to UTF-8; destroy calls
 * ApplicationInitializer.destroy before Spring's teardown. Each doService fills
 * ThreadLocalContext, brackets dispatch with WebDebugAdapter start and finish calls, and resets
 * the context afterwards. The exception is a request that already carries a WebNavigationContext:
 * then it only copies that context's status and session context and leaves the reset to the outer
 * request.
 */
package com.cyderex.web.mvc.servlets;

import com.cyderex.commons.base.SafeThreadLocal;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.debug.WebDebugAdapter;
import com.cyderex.web.mvc.ApplicationInitializer;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.servlet.DispatcherServlet;

/**
 * The CydeRex front controller, based on Spring's {@link DispatcherServlet}.
 */
public class ControllerServlet extends DispatcherServlet {

    private static final long serialVersionUID = 1L;


    protected static final Log LOG = LogFactory.getLog(ControllerServlet.class);

    private RTXManager rtx;
    private String encoding;

    @Override
    public void init(ServletConfig config) throws ServletException {
        try {
            // The RTXManager is read only after both Spring and ApplicationInitializer have
            // initialized.
            super.init(config);
            ApplicationInitializer.init(this);
            this.rtx = WebConstants.RTX_KEY.get(getServletContext());
            this.encoding = "UTF-8";
        } catch (ServletException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        } finally {
            // Runs whether init succeeds or throws, so the thread that ran init is cleaned up
            // either way; destroy does the same.
            SafeThreadLocal.cleanupCurrentThread();
        }
    }

    @Override
    public void destroy() {
        try {
            ApplicationInitializer.destroy(this);
            super.destroy();
        } finally {
            SafeThreadLocal.cleanupCurrentThread();
        }
    }

    @Override
    protected void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session;

        // Must come before anything reads parameters or the body, or the container's default
        // encoding is used for them.
        request.setCharacterEncoding(encoding);
        final WebDebugAdapter debugAdapter = WebDebugAdapter.getInstance(rtx);
        WebNavigationContext ctx = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);

        try {
            // No navigation context on the request means this is the outermost dispatch, so it
            // sets up and owns a fresh thread context.
            if (ctx == null) {
                /* Thread context must be setup */
                ThreadLocalContext.resetValues();
                ThreadLocalContext.setValue("REQUEST_PATH", request.getServletPath());
                if (ControllerServlet.LOG.isDebugEnabled()) {
                    // getSession(false) avoids creating a session just for logging. The session id
                    // reaches the thread context only when debug logging is on, and it is the text
                    // null when there is no session.
                    session = request.getSession(false);
                    String sessionId = session == null ? "null" : session.getId();
                    ThreadLocalContext.setSessionId(sessionId);
                    ControllerServlet.LOG.debug("============ Incoming Request ============");
                    ControllerServlet.LOG.debug("RequestUri: " + request.getRequestURI());
                    ControllerServlet.LOG.debug("Method: " + request.getMethod());
                    ControllerServlet.LOG.debug("Session: " + sessionId);
                    Enumeration<?> en = request.getHeaderNames();
                    if (en != null) {
                        while (en.hasMoreElements()) {
                            String headerName = (String) en.nextElement();
                            ControllerServlet.LOG.debug("Header: " + headerName + "=" + request.getHeader(headerName));
                        }
                    }
                    ControllerServlet.LOG.debug("==========================================");
                }
                ThreadLocalContext.setRTXManager(WebConstants.RTX_KEY.get(getServletContext()));
                ThreadLocalContext.setValue("HTTP_SERVLET_REQUEST", request);
                ThreadLocalContext.setValue("HTTP_SERVLET_RESPONSE", response);
            } else {
                /* Reuse the status and session of the existing navigation context */
                ThreadLocalContext.setNavigationStatus(ctx.getStatus());
                ThreadLocalContext.setSessionContext(ctx.getSessionContext());
            }
            debugAdapter.startedHttpRequest(request);
            super.doService(request, response);
        } finally {
            debugAdapter.finishedHttpRequest(request);
            /* A nested dispatch leaves the thread context to the request that set it up */
            if (ctx == null) {
                ThreadLocalContext.resetValues();
            }
        }
    }

}
