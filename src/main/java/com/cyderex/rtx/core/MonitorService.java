package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.dom4j.Element;

/**
 * The built-in service (<code>_monitor</code>) that counts the executions of the pages and operations.
 */
public class MonitorService extends AbstractService {

    /**
     * Keyed by page or operation id; counts only grow and are never reset here.
     */
    private final Map<String, AtomicLong> executions = new ConcurrentHashMap<String, AtomicLong>();

    /**
     * Constructor.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr null for the built-in service
     */
    public MonitorService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    /**
     * Returns the monitor of a module.
     * @param rtx the runtime manager
     * @return the monitor
     * @throws RTXException if it cannot be created
     */
    public static MonitorService get(RTXManager rtx) throws RTXException {
        // Looked up under the fixed id _monitor and cast to this type.
        return (MonitorService) rtx.getService("_monitor", MonitorService.class);
    }

    /**
     * Counts an execution.
     * @param serviceId the page or operation executed
     * @param context the navigation context
     */
    public void track(String serviceId, NavigationContext context) {
        AtomicLong count = executions.get(serviceId);
        if (count == null) {
            executions.put(serviceId, new AtomicLong());
            count = executions.get(serviceId);
        }
        // Incremented atomically, so concurrent calls on the same count are not lost.
        count.incrementAndGet();
    }
}
