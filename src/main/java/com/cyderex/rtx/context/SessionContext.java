package com.cyderex.rtx.context;

import com.cyderex.rtx.application.ApplicationSession;

/**
 * The session scope of the navigation context. Bound to an application session, it also shows the
 * values that the application's modules share (set under a key prefixed WR_SHARED.).
 */
public class SessionContext extends ScopedContext {
    private static final long serialVersionUID = 1L;
    private static final String SHARED_PREFIX = "WR_SHARED.";

    private transient ApplicationSession applicationSession;

    /** Constructor. */
    public SessionContext() {
        super(Scope.SESSION);
    }

    /**
     * Binds this context to an application session.
     * @param applicationSession the application session, or null to unbind it
     */
    public void setApplicationSession(ApplicationSession applicationSession) {
        this.applicationSession = applicationSession;
    }

    @Override
    public Object get(Object key) {
        Object value = super.get(key);
        // A key with no value here is looked up among the values the application session shares,
        // when one is bound.
        return value == null && applicationSession != null ? applicationSession.getSharedValue(key) : value;
    }

    @Override
    public void set(Object key, Object value) {
        super.set(key, value);
        // Only string keys with the prefix are shared, under the key without it: "WR_SHARED.user"
        // is shared as "user". The value also stays here under its full key.
        if (applicationSession != null && key instanceof String && ((String) key).startsWith(SHARED_PREFIX)) {
            applicationSession.setSharedValue(((String) key).substring(SHARED_PREFIX.length()), value);
        }
    }

    /**
     * Removes a value; a value that this context serves from the shared values is no longer shared.
     * @param key the key
     * @return the removed value
     */
    @Override
    public Object remove(Object key) {
        Object value = super.remove(key);
        // Only a value served from the shared values is unshared; the prefixed copy that set kept
        // here is dropped too.
        if (value == null && applicationSession != null) {
            value = applicationSession.getSharedValue(key);
            if (value != null) {
                applicationSession.setSharedValue(key, null);
                super.remove(SHARED_PREFIX + key);
            }
        }
        return value;
    }
}
