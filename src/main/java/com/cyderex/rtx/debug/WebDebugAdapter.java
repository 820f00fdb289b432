package com.cyderex.rtx.debug;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXManager;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

/**
 * Follows the HTTP requests a module serves, for debugging: with the property
 * debugRequests it logs each request's start, end and time.
 */
public final class WebDebugAdapter {
    /**
     * One adapter per runtime manager, counting requests and logging them only when the manager's
     * debugRequests property is on.
     */
    private static final Log LOG = LogFactory.getLog(WebDebugAdapter.class);
    /**
     * Weak keys let an adapter be dropped together with its manager. WeakHashMap also takes the
     * null key and is not thread-safe, so every access sits in the synchronized getInstance.
     */
    private static final Map<RTXManager, WebDebugAdapter> INSTANCES = new WeakHashMap<RTXManager, WebDebugAdapter>();
    private static final String START_KEY = WebDebugAdapter.class.getName() + ".START";

    private final boolean enabled;
    private final AtomicInteger activeRequests = new AtomicInteger();

    private WebDebugAdapter(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the adapter of a runtime manager.
     * @param rtx the runtime manager
     * @return the adapter
     */
    public static synchronized WebDebugAdapter getInstance(RTXManager rtx) {
        WebDebugAdapter adapter = INSTANCES.get(rtx);
        if (adapter == null) {
            // debugRequests is read once, when the adapter is created, so later changes to the
            // property are not seen. A null manager gets a disabled adapter.
            adapter = new WebDebugAdapter(rtx != null && rtx.getConfiguration().getBooleanProperty("debugRequests"));
            INSTANCES.put(rtx, adapter);
        }
        return adapter;
    }

    /**
     * Notes the start of a request.
     * @param request the request
     */
    public void startedHttpRequest(HttpServletRequest request) {
        // The request is counted whether or not logging is on. Each call must be matched by one
        // finishedHttpRequest, or the active count drifts.
        int active = activeRequests.incrementAndGet();
        if (enabled) {
            // The start time rides on the request itself, so requests served at the same time do
            // not mix up their durations.
            request.setAttribute(START_KEY, Long.valueOf(System.currentTimeMillis()));
            LOG.info("Started " + request.getMethod() + " " + request.getRequestURI() + " (" + active + " active)");
        }
    }

    /**
     * Notes the end of a request.
     * @param request the request
     */
    public void finishedHttpRequest(HttpServletRequest request) {
        int active = activeRequests.decrementAndGet();
        if (enabled) {
            // Null when the start was not noted, for example because the request was never passed
            // to startedHttpRequest; the time is then logged as "?".
            Long start = (Long) request.getAttribute(START_KEY);
            LOG.info("Finished " + request.getRequestURI() + " in "
                    + (start == null ? "?" : String.valueOf(System.currentTimeMillis() - start)) + " ms ("
                    + active + " active)");
        }
    }
}
