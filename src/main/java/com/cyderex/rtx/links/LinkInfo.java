package com.cyderex.rtx.links;

import java.util.Set;

/**
 * What a link carries to its target.
 */
public interface LinkInfo {

    /**
     * Returns the names of the target parameters that the link preserves from the current request.
     * @param selectiveRefresh whether the link refreshes part of a page
     * @return the parameter names
     */
    Set<String> getPreservedTargetParameterNames(boolean selectiveRefresh);

    /**
     * Returns the names of the target parameters that the link propagates.
     * @return the parameter names
     */
    Set<String> getPropagatedTargetParameterNames();
}
