package com.cyderex.rtx.events;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

/**
 * An event handler that catches the events sent to it.
 */
public interface CatchingEventHandler extends EventHandler {

    /**
     * Catches an event.
     * @param event the event
     * @param context the navigation context
     * @return the resulting event
     * @throws RTXException if the event cannot be caught
     */
    Event catchEvent(Event event, NavigationContext context) throws RTXException;
}
