package com.cyderex.rtx.core;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * The chain of modules a navigation runs in: empty at the top level of the model.
 */
public final class ModuleContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ModuleContext EMPTY = new ModuleContext(new String[0]);

    private final String[] moduleIds;

    private ModuleContext(String[] moduleIds) {
        this.moduleIds = moduleIds;
    }

    /**
     * Returns the empty module context.
     * @return the empty context
     */
    public static ModuleContext provideEmpty() {
        return EMPTY;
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
        return moduleIds.clone();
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
