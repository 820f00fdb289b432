package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.actions.ActionResultBean;
import com.cyderex.rtx.context.NavigationContext;

/**
 * The service of a web-service port of the model (its id is the port id): it runs the operations
 * of the port.
 */
public interface PortService extends Service {

    /**
     * Returns the model of the port.
     * @return the port model
     */
    WebServicesModel.PortModel getModel();

    /**
     * Runs an operation of the port.
     * @param operationId the operation id
     * @param context the navigation context of the request
     * @return the result of the operation chain
     * @throws RTXException if the operation cannot be run
     */
    ActionResultBean execute(String operationId, NavigationContext context) throws RTXException;
}
