package com.cyderex.rtx.events;

import com.cyderex.rtx.ServiceId;

import org.apache.commons.lang.ObjectUtils;

/**
 * An event sent from a jump event to the event that catches it.
 */
public class ForwardEvent extends Event {
    private static final long serialVersionUID = 1L;

    /** The event that sends it. */
    public final ServiceId source;
    /** The event that catches it. */
    public final ServiceId target;
    /** Whether both events are in the same model. */
    public final boolean intraModel;

    /**
     * Constructor.
     * @param source the sending event
     * @param target the catching event
     */
    public ForwardEvent(ServiceId source, ServiceId target) {
        // Every forward event has the result code "forward".
        super("forward");
        this.source = source;
        this.target = target;
        // A target without a model id counts as the same model. Two null model ids are equal. A
        // null target throws NullPointerException.
        this.intraModel = target.modelId == null || ObjectUtils.equals(source.modelId, target.modelId);
    }
}
