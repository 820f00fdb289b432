package com.cyderex.rtx.links;

import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.NavigationContext;

import java.util.Map;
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

    /**
     * Keys of the computed bindings are target parameter names, not these ids.
     */
    String getTargetId();

    String getSourceId();

    /**
     * Returns the page holding the link's source.
     * @return the page id
     */
    String getSourcePage();

    boolean isLandmarkLink();

    boolean isCompanion();

    boolean isSecure();

    boolean isLinkIdRequiredByTarget();

    /**
     * Like isLinkIdRequiredByTarget, this is asked of the target.
     */
    boolean isStartPageIdRequiredByTarget();

    /**
     * Tells whether following the link starts a new multi-window session.
     * @return true to start one
     */
    boolean createNewMultiSession();

    /**
     * Tells whether the session's user may reach the target.
     * @return true when reachable
     */
    boolean isTargetAccessible();

    /**
     * Computes the target parameters of the link.
     * @param positions the row indexes of the sources that hold rows
     * @param selectiveRefresh whether the link refreshes part of the page
     * @param context the navigation context
     * @return the parameter values by target name
     */
    Map<String, Object> computeParameterBindings(String[] positions, boolean selectiveRefresh, NavigationContext context);

    /**
     * Computes the target parameters that the link takes from a submitted form.
     * @param formBean the form bean
     * @param context the navigation context
     * @return the parameter values by target name
     */
    Map<String, Object> computeFormParameters(FormBean formBean, NavigationContext context);
}
