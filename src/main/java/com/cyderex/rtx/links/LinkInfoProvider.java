package com.cyderex.rtx.links;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

/**
 * A model element that provides the information of a link.
 */
public interface LinkInfoProvider {

    /**
     * Returns the link information.
     * @return the link information
     */
    LinkInfo getLinkInfo();

    /**
     * Returns the link information in a navigation.
     * @param context the navigation context
     * @return the link information
     * @throws RTXException if it cannot be computed
     */
    LinkInfo getLinkInfo(NavigationContext context) throws RTXException;
}
