package com.cyderex.rtx.beans;

/**
 * A bean kept in the session context for a while: on some pages, or for the next request only.
 */
public interface SessionBean {

    /**
     * Tells whether the bean is still kept when a page is reached.
     * @param pageId the page reached
     * @return true to keep it
     */
    boolean isValid(String pageId);

    /**
     * Tells whether the bean lasts one request: it moves to the request context once the page is computed.
     * @return true for one request
     */
    boolean isRequestDuration();
}
