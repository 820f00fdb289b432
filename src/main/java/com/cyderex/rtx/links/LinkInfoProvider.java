package com.cyderex.rtx.links;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.page.PageService;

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

    /**
     * Returns the link information as a page in a module context sees it.
     * @param pageService the page
     * @param moduleContext the module context
     * @return the link information
     * @throws RTXException if it cannot be computed
     */
    LinkInfo getLinkInfo(PageService pageService, ModuleContext moduleContext) throws RTXException;
}
