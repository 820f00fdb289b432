package com.cyderex.rtx.context;

import com.cyderex.rtx.core.ModuleContext;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

/**
 * The id of an element in a module context.
 */
public final class ScopedId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final ModuleContext moduleContext;

    private ScopedId(String id, ModuleContext moduleContext) {
        this.id = id;
        // A null module context becomes the shared empty one, so equals, hashCode and toString
        // never meet a null module context.
        this.moduleContext = moduleContext == null ? ModuleContext.provideEmpty() : moduleContext;
    }

    /**
     * Returns the id of an element at the top level.
     * @param id the element id
     * @return the scoped id
     */
    public static ScopedId of(String id) {
        return new ScopedId(id, null);
    }

    /**
     * Returns the id of an element in a module context.
     * @param id the element id
     * @param moduleContext the module context
     * @return the scoped id
     */
    public static ScopedId of(String id, ModuleContext moduleContext) {
        return new ScopedId(id, moduleContext);
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the value of the module context.
     * @return the module ids joined by dots, or null at the top level
     */
    public String getModuleContextId() {
        // Null, not an empty string, marks the top level; modules a then b give "a.b".
        return moduleContext.isEmpty() ? null : moduleContext.getContextValue(".");
    }

    public ModuleContext getModuleContext() {
        return moduleContext;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ScopedId && ObjectUtils.equals(id, ((ScopedId) obj).id)
                && moduleContext.equals(((ScopedId) obj).moduleContext);
    }

    @Override
    public int hashCode() {
        // ModuleContext hashes only its module ids, as its equals compares them, so equal ids
        // always hash alike.
        return ObjectUtils.hashCode(id) * 31 + moduleContext.hashCode();
    }

    @Override
    public String toString() {
        return moduleContext.isEmpty() ? id : id + "@" + moduleContext;
    }
}
