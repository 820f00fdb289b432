package com.cyderex.rtx.page;

import java.util.List;
import java.util.Map;

/**
 * The window actions of a link: the pages it closes and the page it opens in a window.
 */
public interface PageActions {

    /**
     * Returns the lists of pages closed, one list a step.
     * @return the lists of closed page ids
     */
    List getClosedPagesLists();

    /**
     * Returns the page opened in a window.
     * @return the page id, or null
     */
    String getOpenedPage();

    /**
     * Returns the parameters of the opened window.
     * @return the window parameters, or null
     */
    Map getWindowParams();

    /**
     * Tells whether the closed pages are prepared again.
     * @return true to prepare them
     */
    boolean isClosedPagePrepare();
}
