package com.cyderex.rtx.core;

import com.cyderex.commons.base.SafeThreadLocal;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.context.SessionContext;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The state of the request that the current thread serves.
 */
public final class ThreadLocalContext {
    /**
     * Names under which the accessors below keep their values in the per-thread map; setValue with
     * the same name overwrites them.
     */
    private static final String RTX = "RTX_MANAGER";
    private static final String STATUS = "NAVIGATION_STATUS";
    private static final String SESSION_CONTEXT = "SESSION_CONTEXT";
    private static final String SESSION_ID = "SESSION_ID";

    /**
     * Each thread gets its own map, created empty on its first access.
     */
    private static final SafeThreadLocal<Map<String, Object>> VALUES = new SafeThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };

    /**
     * Stack of the ids of the services the thread is executing, innermost first, for nested
     * service calls.
     */
    private static final SafeThreadLocal<LinkedList<String>> SERVICES = new SafeThreadLocal<LinkedList<String>>() {
        @Override
        protected LinkedList<String> initialValue() {
            return new LinkedList<String>();
        }
    };

    /** Constructor. */
    private ThreadLocalContext() {
    }

    /**
     * Removes every value of the current thread.
     */
    public static void resetValues() {
        // Call this when a request ends. A thread that later serves another request would
        // otherwise still see this request's manager, session and service stack. The next access
        // creates fresh, empty values.
        VALUES.remove();
        SERVICES.remove();
    }

    /**
     * Sets a value.
     * @param name the name
     * @param value the value
     */
    public static void setValue(String name, Object value) {
        VALUES.get().put(name, value);
    }

    /**
     * Returns a value.
     * @param name the name
     * @return the value, or null
     */
    public static Object getValue(String name) {
        return VALUES.get().get(name);
    }

    public static void setRTXManager(RTXManager rtx) {
        setValue(RTX, rtx);
    }

    public static RTXManager getRTXManager() {
        return (RTXManager) getValue(RTX);
    }

    public static void setNavigationStatus(NavigationStatus status) {
        setValue(STATUS, status);
    }

    public static NavigationStatus getNavigationStatus() {
        return (NavigationStatus) getValue(STATUS);
    }

    public static void setSessionContext(SessionContext sessionContext) {
        setValue(SESSION_CONTEXT, sessionContext);
    }

    public static SessionContext getSessionContext() {
        return (SessionContext) getValue(SESSION_CONTEXT);
    }

    public static void setSessionId(String sessionId) {
        setValue(SESSION_ID, sessionId);
    }

    public static String getSessionId() {
        return (String) getValue(SESSION_ID);
    }

    /**
     * Marks the start of a service's execution.
     * @param serviceId the service id
     */
    public static void pushService(String serviceId) {
        // push adds at the head, and peek and pop read the head, so the last service pushed is the
        // current one.
        SERVICES.get().push(serviceId);
    }

    /**
     * Marks the end of the last service's execution.
     * @return the service id, or null
     */
    public static String popService() {
        LinkedList<String> services = SERVICES.get();
        // pop on an empty LinkedList throws NoSuchElementException, so a pop with no matching push
        // returns null instead.
        return services.isEmpty() ? null : services.pop();
    }

    /**
     * Returns the id of the service being executed.
     * @return the service id, or null
     */
    public static String getCurrentService() {
        // Returns null when no service is running.
        return SERVICES.get().peek();
    }
}
