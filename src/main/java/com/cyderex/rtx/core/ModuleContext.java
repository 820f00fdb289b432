package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The chain of modules a navigation runs in: empty at the top level of the model.
 */
public final class ModuleContext implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by every empty context. It has no ids, so removeLast never changes it, and no
     * manager, so its flags stay false.
     */
    private static final ModuleContext EMPTY = new ModuleContext(new String[0], null);

    private String[] moduleIds;
    private String protectedModuleId;
    private boolean secure;
    private boolean ajax;
    private boolean protectedModule;
    /**
     * Transient: after deserialization it is null, and a context rebuilt by removeLast then has
     * all flags false.
     */
    private transient RTXManager rtx;

    private ModuleContext(String[] moduleIds, RTXManager rtx) {
        this.moduleIds = moduleIds;
        this.rtx = rtx;
        // Without a manager no flags are computed. Flags accumulate: one secure or ajax module
        // makes the whole chain so. Later ids overwrite the protected module, so the innermost
        // protected one wins.
        for (int i = 0; rtx != null && i < moduleIds.length; i++) {
            try {
                // Ids that name no service are skipped; only a failed lookup raises.
                if (rtx.serviceExists(moduleIds[i])) {
                    Element descr = ((AbstractService) rtx.getService(moduleIds[i])).getDescriptor();
                    secure |= "true".equals(descr.attributeValue("secure"));
                    ajax |= "true".equals(descr.attributeValue("ajax"));
                    if ("true".equals(descr.attributeValue("protected"))) {
                        protectedModule = true;
                        protectedModuleId = moduleIds[i];
                    }
                }
            } catch (RTXException e) {
                // The checked failure becomes unchecked, so the factories declare no throws
                // clause.
                throw new IllegalArgumentException("Unknown module '" + moduleIds[i] + "'", e);
            }
        }
    }

    /**
     * Returns the module context of module ids separated by dots.
     * @param contextValue the context value
     * @param rtx the runtime manager
     * @return the module context, null for a blank value
     */
    public static ModuleContext provideNew(String contextValue, RTXManager rtx) {
        return safeCast(contextValue, rtx);
    }

    /**
     * Returns the empty module context.
     * @return the empty context
     */
    public static ModuleContext provideEmpty() {
        return EMPTY;
    }

    /**
     * Returns the module context of entering a module.
     * @param moduleContext the current module context, or null
     * @param module the module entered
     * @return the new module context
     */
    public static ModuleContext provideNew(ModuleContext moduleContext, Service module) {
        // Current context "a.b" entering module c gives the ids a, b, c.
        String contextValue = moduleContext == null || moduleContext.isEmpty() ? module.getId()
                : moduleContext.getContextValue(".") + "." + module.getId();
        // A module that is not an AbstractService gives a context without a manager, so all its
        // flags are false.
        return new ModuleContext(StringUtils.split(contextValue, '.'),
                module instanceof AbstractService ? ((AbstractService) module).getManager() : null);
    }

    /**
     * Returns the innermost module.
     * @return the module id, or null when empty
     */
    public String lastId() {
        // Same as getParentModuleId.
        return getParentModuleId();
    }

    /**
     * Leaves the innermost module: the flags and the protected module become those of the modules left.
     */
    public void removeLast() {
        if (moduleIds.length > 0) {
            // Rebuilding from the shortened ids recomputes every flag, since a flag set only by
            // the innermost module must be cleared. This changes this instance in place.
            ModuleContext outer = new ModuleContext(Arrays.copyOf(moduleIds, moduleIds.length - 1), rtx);
            moduleIds = outer.moduleIds;
            protectedModuleId = outer.protectedModuleId;
            secure = outer.secure;
            ajax = outer.ajax;
            protectedModule = outer.protectedModule;
        }
    }

    /**
     * Returns the protected module of the context.
     * @return the module id, or null
     */
    public String getProtectedModuleId() {
        return protectedModuleId;
    }

    /**
     * Returns the module context a request value stands for: a module context, or the module ids
     * separated by dots.
     * @param value the value
     * @param rtx the runtime manager
     * @return the module context, null for a blank value
     */
    public static ModuleContext safeCast(Object value, RTXManager rtx) {
        if (value instanceof ModuleContext) {
            // An existing context is returned as it is, not copied.
            return (ModuleContext) value;
        }
        String text = value == null ? null : value.toString();
        // Empty segments are dropped: "a..b." gives the ids a and b.
        return StringUtils.isBlank(text) ? null : new ModuleContext(StringUtils.split(text, '.'), rtx);
    }

    /**
     * Tells whether navigating to a service leaves the innermost module of this context: the
     * service's descriptor names another module (its module attribute).
     * @param target the target service
     * @return true when the navigation leaves the module
     */
    public boolean contextChanged(Service target) {
        // An empty context, or a target without a descriptor, never counts as a change.
        if (isEmpty() || !(target instanceof AbstractService)) {
            return false;
        }
        Element descr = ((AbstractService) target).getDescriptor();
        // A target with no module attribute counts as leaving, since null never equals the
        // innermost id.
        return descr != null && !moduleIds[moduleIds.length - 1].equals(descr.attributeValue("module"));
    }

    /**
     * Tells whether no module is entered.
     * @return true when empty
     */
    public boolean isEmpty() {
        return moduleIds.length == 0;
    }

    /**
     * Returns the ids of the modules entered, outermost first.
     * @return the module ids
     */
    public String[] getModuleIds() {
        // A copy, so callers cannot change the chain.
        return moduleIds.clone();
    }

    /**
     * Returns the innermost module.
     * @return the module id, or null when empty
     */
    public String getParentModuleId() {
        return isEmpty() ? null : moduleIds[moduleIds.length - 1];
    }

    /**
     * Returns the suffix of the JSPs of pages shown in this context.
     * @return "_" and the module ids joined by "_", empty when empty
     */
    public String getJspPageContextSuffix() {
        // Modules a and b give "_a_b".
        return isEmpty() ? "" : "_" + getContextValue("_");
    }

    /**
     * Tells whether a module of the context needs a secure connection.
     * @return true when secure
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Tells whether a module of the context is called by ajax.
     * @return true for ajax
     */
    public boolean isAjax() {
        return ajax;
    }

    /**
     * Tells whether a module of the context is protected.
     * @return true when protected
     */
    public boolean isProtected() {
        return protectedModule;
    }

    /**
     * Returns the module ids joined by a separator.
     * @param separator the separator
     * @return the context value, empty for the empty context
     */
    public String getContextValue(String separator) {
        return StringUtils.join(moduleIds, separator);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the ids count; flags and manager are ignored, so a context built without a manager
        // equals one built with it.
        return obj instanceof ModuleContext && Arrays.equals(moduleIds, ((ModuleContext) obj).moduleIds);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(moduleIds);
    }

    @Override
    public String toString() {
        return getContextValue(".");
    }
}
