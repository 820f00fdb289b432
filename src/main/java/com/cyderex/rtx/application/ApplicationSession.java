package com.cyderex.rtx.application;

import com.cyderex.rtx.context.SessionContext;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A session of an application, shared by the HTTP sessions of its modules: the values that a module
 * sets in its session context under a key prefixed WR_SHARED. are seen by every module under the key
 * without the prefix.
 */
public class ApplicationSession {

    /**
     * Told when the application session ends.
     */
    public interface SessionListener {

        /**
         * The application session ends.
         */
        void onDispose();
    }

    /**
     * A random id per application session; bind writes it into each module's session context.
     */
    private final String id = UUID.randomUUID().toString();
    private final Map<String, SessionListener> listeners = new ConcurrentHashMap<String, SessionListener>();
    private final List<SessionContext> boundContexts = new CopyOnWriteArrayList<SessionContext>();
    /**
     * ConcurrentHashMap rejects null keys and values, hence the null key check in getSharedValue
     * and the removal on null in setSharedValue.
     */
    private final Map<Object, Object> sharedValues = new ConcurrentHashMap<Object, Object>();

    /**
     * Returns a value shared by the modules.
     * @param key the key, without the WR_SHARED. prefix it was set with
     * @return the value, or null
     */
    public Object getSharedValue(Object key) {
        return key == null ? null : sharedValues.get(key);
    }

    /**
     * Shares a value with the modules.
     * @param key the key, without the WR_SHARED. prefix
     * @param value the value, null to remove it
     */
    public void setSharedValue(Object key, Object value) {
        if (value == null) {
            sharedValues.remove(key);
        } else {
            sharedValues.put(key, value);
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Sets the listener of a module.
     * @param modelId the model id
     * @param listener the listener
     */
    public void setModelListener(String modelId, SessionListener listener) {
        listeners.put(modelId, listener);
    }

    /**
     * Removes the listener of a module.
     * @param modelId the model id
     */
    public void removeModelListener(String modelId) {
        listeners.remove(modelId);
    }

    /**
     * Binds a module's session context to this session.
     * @param sessionContext the session context
     */
    public void bind(SessionContext sessionContext) {
        sessionContext.set("com.cyderex.rtx.session.APP_SESSION_ID", id);
        sessionContext.set("com.cyderex.rtx.session.BOUND_FLAG", Boolean.TRUE);
        // The list allows duplicates, so the check keeps a context bound once. The attributes
        // above are still written on every call.
        if (!boundContexts.contains(sessionContext)) {
            boundContexts.add(sessionContext);
        }
        sessionContext.setApplicationSession(this);
    }

    /**
     * Unbinds a module's session context.
     * @param sessionContext the session context
     */
    public void unbind(SessionContext sessionContext) {
        // The attributes written by bind stay in the session context.
        boundContexts.remove(sessionContext);
        sessionContext.setApplicationSession(null);
    }

    /**
     * Ends the session: the modules' listeners are told.
     */
    void dispose() {
        // Listeners are told before the shared values are cleared, so they can still read them.
        // Package-private: only classes of this package end a session.
        for (SessionListener listener : listeners.values()) {
            listener.onDispose();
        }
        listeners.clear();
        boundContexts.clear();
        sharedValues.clear();
    }
}
