/*
 * Handles event requests by running the event handler named by the request's logic path, then
 * following forward events from handler to handler while each forward stays within the model and
 * targets another handler. When an event results and the last handler is a service, the event's
 * parameters are copied into request scope, the landing updates the context, and the request is
 * routed to the target of the primary outgoing link for the event's result code. A null return
 * means no event was produced or no link matched.
 */
package com.cyderex.web.mvc.controllers;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.events.CatchingEventHandler;
import com.cyderex.rtx.events.Event;
import com.cyderex.rtx.events.EventHandler;
import com.cyderex.rtx.events.EventParameter;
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
        WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();
        String eventId = status.getLogicPath();
        logDebug("================== Handling Event - " + status.getLogicPath() + " =================="); //$NON-NLS-1$ //$NON-NLS-2$
        RTXManager rtx = getRTXManager();
        EventHandler eventHandler = getRTXManager().getEventHandler(eventId);
        Event event = null;

        // A catching handler acts only once an event exists; a first handler that cannot throw
        // leaves event null and ends the loop.
        while (eventHandler != null) {
            if (event != null && eventHandler instanceof CatchingEventHandler) {
                event = ((CatchingEventHandler) eventHandler).catchEvent(event, context);
            } else if (eventHandler instanceof ThrowingEventHandler) {
                event = ((ThrowingEventHandler) eventHandler).throwEvent(context);
            }
            // Any non-forward result, null included, ends the chain with the current handler.
            if (!(event instanceof ForwardEvent)) {
                break;
            }
            ForwardEvent forwardEvent = (ForwardEvent) event;
            // Forwards that leave the model, or whose target is not an event handler, stop here
            // and keep the forward event as the final one.
            if (forwardEvent.intraModel) {
                Service targetService = rtx.getService(forwardEvent.target.id);
                if (targetService instanceof EventHandler) {
                    eventHandler = (EventHandler) targetService;
                    continue;
                }
            }
            break;
        }
        // eventHandler is now the last handler reached, which is the one whose landing is used.
        if (event != null && eventHandler instanceof Service) {
            // the event lands: its parameters go to the request, the landing's link is followed
            for (java.util.Map.Entry<EventParameter, Object> parameter : event.getParameters().entrySet()) {
                context.set(parameter.getKey().id, parameter.getValue(), Scope.REQUEST);
            }
            OperationDecoratorService landing = ((Service) eventHandler).getAdapter(OperationDecoratorService.class);
            landing.computeNewContext(event, context);
            // The outgoing link is chosen by the event's result code; with no link the method
            // returns null.
            String linkId = landing.getPrimaryOutgoingLink(event.resultCode);
            if (linkId != null) {
                status.setLinkId(linkId);
                status.setLogicPath(rtx.getLinkService(linkId).getLinkInfo(context).getTargetId());
                // Marks the request so the controller chain redirects to the resolved page instead
                // of rendering in place.
                status.setAutoRedirectRequired(true);
                return Route.toPage(status.getLogicPath()).build();
            }
        }
        return null;
    }
}
