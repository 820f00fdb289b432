package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.ScopedId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * The built-in service (<code>_subContextManager</code>) that keeps, in the session, the
 * sub-contexts opened by the modules a user entered: a navigation inside a module is valid only
 * while the module's sub-context is open.
 */
public class SubContextManagerService extends AbstractService {
    /**
     * Session key of the live map of open sub-contexts, in the order they were opened.
     */
    private static final String KEY = "com.cyderex.rtx.SUB_CONTEXTS";
    /**
     * Session key of the copy of that map taken by reachDestination, which rollbackAllSubContexts
     * restores.
     */
    private static final String DESTINATION_KEY = "com.cyderex.rtx.DESTINATION";

    /**
     * Constructor.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr null for the built-in service
     */
    public SubContextManagerService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    /**
     * Returns the sub-context manager of a module.
     * @param rtx the runtime manager
     * @return the manager
     * @throws RTXException if it cannot be created
     */
    public static SubContextManagerService get(RTXManager rtx) throws RTXException {
        // The service is registered under "_subContextManager"; the cast holds because this class
        // is passed as the expected type.
        return (SubContextManagerService) rtx.getService("_subContextManager", SubContextManagerService.class);
    }

    /**
     * Forgets the sub-contexts recorded at the last destination.
     * @param context the navigation context
     */
    public void clearRollbacks(NavigationContext context) {
        // With the copy gone, a later rollbackAllSubContexts only clears, so every sub-context
        // ends up closed.
        context.getScopedContext(Scope.SESSION).remove(DESTINATION_KEY);
    }

    /**
     * Closes the sub-contexts opened by services of a kind.
     * @param serviceClass the kind of service
     * @param context the navigation context
     * @throws RTXException if a service cannot be created
     */
    public void closeAllCompatibleSubContexts(Class<?> serviceClass, NavigationContext context) throws RTXException {
        Map<ScopedId, Object> subContexts = getSubContexts(context);
        synchronized (subContexts) {
            // The keys are copied first because removing from the map while iterating its own key
            // set would throw ConcurrentModificationException.
            for (ScopedId id : new ArrayList<ScopedId>(subContexts.keySet())) {
                // Only ids that name an existing service are tested against the class;
                // sub-contexts of any other id are kept.
                if (getManager().serviceExists(id.getId()) && serviceClass.isInstance(getManager().getService(id.getId()))) {
                    subContexts.remove(id);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<ScopedId, Object> getSubContexts(NavigationContext context) {
        ScopedContext session = context.getScopedContext(Scope.SESSION);
        // Locking the session stops two concurrent requests from each creating a map, with one
        // overwriting the other.
        synchronized (session) {
            Map<ScopedId, Object> subContexts = (Map<ScopedId, Object>) session.get(KEY);
            if (subContexts == null) {
                // Insertion order is kept, so the copy made by reachDestination lists sub-contexts
                // in opening order.
                subContexts = new LinkedHashMap<ScopedId, Object>();
                session.set(KEY, subContexts);
            }
            return subContexts;
        }
    }

    /**
     * Tells whether every module of the navigation's module context has its sub-context open.
     * @param context the navigation context
     * @return true when valid
     */
    public boolean isContextValid(NavigationContext context) {
        // The module context comes from the navigation status first, and otherwise from the
        // request's "mc" value.
        ModuleContext moduleContext = context.getStatus() == null ? null : context.getStatus().getModuleContext();
        if (moduleContext == null && context.getRequestContext() != null) {
            moduleContext = ModuleContext.safeCast(context.getRequestContext().get("mc"), getManager());
        }
        // This check must stay before the loop: it returns true whenever moduleContext is null, so
        // the loop never dereferences null.
        if (isContextAlwaysValid(context)) {
            return true;
        }
        Map<ScopedId, Object> subContexts = getSubContexts(context);
        // Every module id must have a sub-context keyed ScopedId.of(moduleId); one missing id
        // makes the whole context invalid.
        for (String moduleId : moduleContext.getModuleIds()) {
            if (!subContexts.containsKey(ScopedId.of(moduleId))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether the navigation runs outside any module, where no sub-context can expire.
     * @param context the navigation context
     * @return true outside modules
     */
    public boolean isContextAlwaysValid(NavigationContext context) {
        ModuleContext moduleContext = context.getStatus() == null ? null : context.getStatus().getModuleContext();
        if (moduleContext == null && context.getRequestContext() != null) {
            moduleContext = ModuleContext.safeCast(context.getRequestContext().get("mc"), getManager());
        }
        return moduleContext == null || moduleContext.isEmpty();
    }

    /**
     * Opens a sub-context.
     * @param id the sub-context id
     * @param state the state kept with it, or null
     * @param context the navigation context
     */
    public void openSubContext(ScopedId id, Object state, NavigationContext context) {
        Map<ScopedId, Object> subContexts = getSubContexts(context);
        synchronized (subContexts) {
            // Reopening an open id only replaces its state; it keeps its original position in the
            // order.
            subContexts.put(id, state);
        }
    }

    /**
     * Closes a sub-context.
     * @param id the sub-context id
     * @param context the navigation context
     */
    public void closeSubContext(ScopedId id, NavigationContext context) {
        Map<ScopedId, Object> subContexts = getSubContexts(context);
        synchronized (subContexts) {
            subContexts.remove(id);
        }
    }

    /**
     * Closes every sub-context.
     * @param context the navigation context
     */
    public void discardAllSubContexts(NavigationContext context) {
        Map<ScopedId, Object> subContexts = getSubContexts(context);
        synchronized (subContexts) {
            subContexts.clear();
        }
    }

    /**
     * Goes back to the sub-contexts of the last destination reached.
     * @param context the navigation context
     */
    @SuppressWarnings("unchecked")
    public void rollbackAllSubContexts(NavigationContext context) {
        // The snapshot is read before the clear below; when there is none, every sub-context is
        // simply closed.
        Map<ScopedId, Object> reached = (Map<ScopedId, Object>) context.get(DESTINATION_KEY, Scope.SESSION);
        Map<ScopedId, Object> subContexts = getSubContexts(context);
        synchronized (subContexts) {
            subContexts.clear();
            if (reached != null) {
                // Entries are copied, so later opens and closes leave the snapshot unchanged; the
                // state objects themselves are shared.
                subContexts.putAll(reached);
            }
        }
    }

    /**
     * Records the sub-contexts open when a navigation reaches its destination.
     * @param context the navigation context
     */
    public void reachDestination(NavigationContext context) {
        Map<ScopedId, Object> subContexts = getSubContexts(context);
        synchronized (subContexts) {
            // A copy is taken under the map's lock so that later changes to the live map do not
            // alter the recorded destination.
            context.set(DESTINATION_KEY, new LinkedHashMap<ScopedId, Object>(subContexts), Scope.SESSION);
        }
    }
}
