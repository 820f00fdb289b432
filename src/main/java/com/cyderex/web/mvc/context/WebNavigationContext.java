package com.cyderex.web.mvc.context;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.ScopedContext;

/**
 * A WebNavigationContext extends a default NavigationContext. 
 * This class holds information about the navigation of the current model. 
 * It differs from the related class DefaultNavigationContext because 
 * it contains required functionalities for the web context.
 *  
 */

public final class WebNavigationContext extends DefaultNavigationContext {

	/**
	 * Taking a WebNavigationStatus is what lets getStatus narrow the type below.
	 */
	public WebNavigationContext(WebNavigationStatus status, RTXManager rtx) {
		super(status, rtx);
	}

	/**
	 * @see com.cyderex.rtx.context.DefaultNavigationContext#registerScopedContext(com.cyderex.rtx.context.ScopedContext)
	 */
	public void registerScopedContext(ScopedContext scopedContext) {
		super.registerScopedContext(scopedContext);
	}

	/**
	 * @see com.cyderex.rtx.context.DefaultNavigationContext#getStatus()
	 */
	public WebNavigationStatus getStatus() {
		// Throws ClassCastException if the stored status is not a WebNavigationStatus.
		return (WebNavigationStatus) super.getStatus();
	}

}
