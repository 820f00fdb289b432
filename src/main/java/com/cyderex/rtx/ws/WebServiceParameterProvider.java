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

    /**
     * Returns the parameters of the message body.
     * @return the parameters, never null
     */
    List<BodyParameter> getBodyParameters();

    /**
     * Returns the request headers.
     * @return the headers, never null
     */
    List<Header> getHeaders();

    /**
     * Returns the parts of a multipart/form-data body.
     * @return the parameters, never null
     */
    List<FormDataParameter> getFormDataParameters();
}
