package com.cyderex.rtx.jobs;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.AbstractService;

import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Element;

/**
 * The built-in service (<code>_job.manager</code>) that runs the jobs bound to the life of user sessions.
 * The example model has no jobs: it counts the sessions it follows.
 */
public class JobManagerService extends AbstractService {

    /**
     * Only the count is kept. Each sessionAboutToDestroy must follow one sessionCreate, or the
     * count drifts.
     */
    private final AtomicInteger activeSessions = new AtomicInteger();

    /**
     * Constructor.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr the descriptor, or null
     */
    public JobManagerService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    /**
     * Starts the jobs of a new session.
     * @param sessionContext the session context
     */
    public void sessionCreate(SessionContext sessionContext) {
        // Counted even when debug logging is off.
        logDebug("Session created, " + activeSessions.incrementAndGet() + " active");
    }

    /**
     * Stops the jobs of a session that ends.
     * @param sessionContext the session context
     */
    public void sessionAboutToDestroy(SessionContext sessionContext) {
        // The count can go negative if a session is destroyed without having been created here.
        logDebug("Session destroyed, " + activeSessions.decrementAndGet() + " active");
    }
}
