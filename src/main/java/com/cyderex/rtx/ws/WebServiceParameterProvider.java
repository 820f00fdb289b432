package com.cyderex.rtx.ws;

import java.util.List;

/**
 * A web-service operation (or response) service that tells its parameters.
 */
public interface WebServiceParameterProvider {

    /**
     * Returns the query string parameters.
     * @return the parameters, never null
     */
    List<QueryStringParameter> getQueryStringParameter();
}
