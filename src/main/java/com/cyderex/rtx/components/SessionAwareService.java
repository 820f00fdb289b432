package com.cyderex.rtx.components;

/**
 * A service that tells whether it keeps a session.
 */
public interface SessionAwareService {

    /**
     * Tells whether calls keep a session.
     * @return true when stateful
     */
    boolean isStateful();
}
