package com.cyderex.rtx.components;

import com.cyderex.log.LogSupport;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;

/**
 * An operation of the model: it runs in a navigation and answers its result bean.
 */
public interface OperationService extends Service, LogSupport {

    /**
     * Runs the operation.
     * @param context the navigation context
     * @return the result bean
     * @throws RTXException if the operation fails
     */
    Object execute(NavigationContext context) throws RTXException;
}
