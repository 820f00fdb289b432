package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;

/**
 * The navigation refers to a context that has expired.
 */
public class ExpirationException extends RTXException {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as given; its modelId.siteViewId form is not checked here.
     */
    private final String fallbackSiteView;

    /**
     * Constructor.
     * @param message the message
     * @param fallbackSiteView the site view to go back to, as modelId.siteViewId, or null for the home
     */
    public ExpirationException(String message, String fallbackSiteView) {
        super(message);
        this.fallbackSiteView = fallbackSiteView;
    }

    /**
     * Returns the site view to go back to.
     * @return modelId.siteViewId, or null
     */
    public String getFallbackSiteView() {
        return fallbackSiteView;
    }
}
