package com.cyderex.rtx.events;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

/**
 * An event handler that sends an event.
 */
public interface ThrowingEventHandler extends EventHandler {

    /**
     * Sends the event.
     * @param context the navigation context
     * @return the event
     * @throws RTXException if the event cannot be sent
     */
    Event throwEvent(NavigationContext context) throws RTXException;
}
