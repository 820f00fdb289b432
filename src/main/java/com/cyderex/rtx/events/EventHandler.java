package com.cyderex.rtx.events;

/**
 * A service that handles events.
 */
public interface EventHandler {
}
