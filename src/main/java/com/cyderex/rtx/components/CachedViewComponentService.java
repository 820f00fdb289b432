package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;

/**
 * A view component of a page: it computes a result bean that its page shows, and the values of
 * its output parameters.
 */
public interface CachedViewComponentService extends Service {

    /**
     * Computes the result bean of the component.
     * @param context the navigation context
     * @return the result bean
     * @throws RTXException if it cannot be computed
     */
    Object createResultBean(NavigationContext context) throws RTXException;

    /**
     * Computes the value of an output parameter.
     * @param outputParamName the parameter name
     * @param context the navigation context
     * @return the value
     * @throws RTXException if it cannot be computed
     */
    Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException;
}
