package com.cyderex.rtx.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the application sessions of an application, by id.
 */
public class SessionManager {

    private final Map<String, ApplicationSession> sessions = new ConcurrentHashMap<String, ApplicationSession>();

    /**
     * Creates a session.
     * @return the new session
     */
    public ApplicationSession createNewSession() {
        ApplicationSession session = new ApplicationSession();
        sessions.put(session.getId(), session);
        return session;
    }

    /**
     * Returns a live session.
     * @param id the session id
     * @return the session, or null
     */
    public ApplicationSession lookupSession(String id) {
        // ConcurrentHashMap rejects a null key, so a null id is answered with null here instead of
        // a NullPointerException.
        return id == null ? null : sessions.get(id);
    }

    /**
     * Ends a session.
     * @param id the session id
     */
    public void invalidateSession(String id) {
        // Removing before disposing lets only one of two racing calls for the same id get the
        // session, so it is disposed at most once.
        ApplicationSession session = id == null ? null : sessions.remove(id);
        if (session != null) {
            session.dispose();
        }
    }
}
