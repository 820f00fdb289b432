package com.cyderex.web.mvc.controllers;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.events.CatchingEventHandler;
import com.cyderex.rtx.events.Event;
import com.cyderex.rtx.events.EventHandler;
import com.cyderex.rtx.events.ForwardEvent;
import com.cyderex.rtx.events.ThrowingEventHandler;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Event controller.
 */
@Controller
@RequestMapping("*.event.do")
public class EventController extends AbstractController {

    /**
     * Handles event requests.
     * 
     * @param request
     *            The servlet request.
     * @param response
     *            The servlet response.
     * @return Always null.
     * @throws Exception
     *             If an error occurs during the request execution.
     */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.POST })
    public Object execute(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        WebNavigationContext context = (WebNavigationContext) WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        WebNavigationStatus status = (WebNavigationStatus) WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();
        String eventId = status.getLogicPath();
        logDebug("================== Handling Event - " + status.getLogicPath() + " =================="); //$NON-NLS-1$ //$NON-NLS-2$
        RTXManager rtx = getRTXManager();
        EventHandler eventHandler = getRTXManager().getEventHandler(eventId);
        Event event = null;

        while (eventHandler != null) {
            if (event != null && eventHandler instanceof CatchingEventHandler) {
                event = (Event) ((CatchingEventHandler) eventHandler).catchEvent(event, context);
            } else if (eventHandler instanceof ThrowingEventHandler) {
                event = (Event) ((ThrowingEventHandler) eventHandler).throwEvent(context);
            }
            if (!(event instanceof ForwardEvent)) {
                break;
            }
            ForwardEvent forwardEvent = (ForwardEvent) event;
            if (forwardEvent.intraModel) {
                Service targetService = rtx.getService(forwardEvent.target.id);
                if (targetService instanceof EventHandler) {
                    eventHandler = (EventHandler) targetService;
                }
            }
        }
        return null;
    }
}
