/*
 * Builds the outgoing event for a configured jump, either forward to a landing event or backward
 * to where the last jump started. The constructor reads Direction, HistoryAware and LandingEvent
 * from the descriptor. throwEvent then picks jumpForward or jumpBackward. Both copy each declared
 * event parameter from request scope into a ForwardEvent. State is shared with LandingEventService
 * through JumpHistory, which lives in the session under the key held in the request parameter
 * JumpHistory.HISTORY_ID_PARAMETER.
 */
package com.cyderex.web.mvc.events;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.ServiceId;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.events.Event;
import com.cyderex.rtx.events.EventParameter;
import com.cyderex.rtx.events.ForwardEvent;
import com.cyderex.rtx.events.ThrowingEventHandler;

import org.dom4j.Element;

public class JumpEventService extends LandingEventService implements
        ThrowingEventHandler {

    private final boolean forward;
    private final boolean historyAware;
    private final ServiceId landingEnvetId;

    public JumpEventService(String id, RTXManager rtx, Element descr)
            throws RTXException {
        super(id, rtx, descr);
        // Any Direction value other than exactly "backward" gives a forward jump.
        this.forward = !"backward".equals(DescriptorHelper.getChildValue(descr,
                "Direction", true, this));
        this.historyAware = "true".equals(DescriptorHelper.getChildValue(descr,
                "HistoryAware", false, this));
        // The landing event id is used only when jumping forward, so it stays null for backward
        // jumps.
        this.landingEnvetId = forward ? new ServiceId(DescriptorHelper
                .getChildValue(descr, "LandingEvent", true, this)) : null;
        if (!historyAware) {
            getManager().getModelService().addLinkPreservedParameter(
                    JumpHistory.HISTORY_ID_PARAMETER, false);
        }
    }

    public Event throwEvent(NavigationContext context) throws RTXException {
        if (forward) {
            return jumpForward(context);
        }
        return jumpBackward(context);
    }

    /**
     * With history awareness, the origin is pushed onto the history before the event is built, so
     * a later backward jump can return to it.
     */
    private Event jumpForward(NavigationContext context) throws RTXException {
        ServiceId jumpEventId = new ServiceId(getModelService().getModelId(),
                getId());
        if (historyAware) {
            JumpHistory.getInstance(context, true).jumpForward(jumpEventId,
                    context);
        }

        ForwardEvent event = new ForwardEvent(jumpEventId, landingEnvetId);
        for (EventParameter parameter : eventParameters) {
            event.setParameter(parameter, context.get(parameter.id,
                    Scope.REQUEST));
        }
        // Sub contexts are discarded only when the forward event stays within one model.
        if (event.intraModel) {
            SubContextManagerService.get(getManager())
                    .discardAllSubContexts(context);
        }

        return event;
    }

    private Event jumpBackward(NavigationContext context) throws RTXException {
        ServiceId jumpEventId = new ServiceId(getModelService().getModelId(),
                getId());

        // Passing false means no history is created here, so a backward jump without a recorded
        // forward jump gets null.
        JumpHistory history = JumpHistory.getInstance(context, false);
        if (history == null || history.isEmpty()) {
            // With nothing to go back to, a plain "success" event is returned instead of a
            // ForwardEvent.
            return new Event("success");
        }

        ForwardEvent event = new ForwardEvent(jumpEventId, history
                .getLastJumpStart());
        for (EventParameter parameter : eventParameters) {
            event.setParameter(parameter, context.get(parameter.id,
                    Scope.REQUEST));
        }
        // The entry is popped here only for jumps that leave the model. Otherwise it stays, and
        // LandingEventService.catchEvent is a place that pops it.
        if (!event.intraModel) {
            history.backwardJumpDone();
        }
        if (history.isEmpty()) {
            // The inner remove drops the history id from the request and returns it. The outer
            // remove then deletes the session entry stored under that id.
            context.remove(context.getRequestContext().remove(
                    JumpHistory.HISTORY_ID_PARAMETER));
        }
        return event;
    }
}
