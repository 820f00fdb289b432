package com.cyderex.ws.rest;

/**
 * The HTTP methods of REST web services.
 */
public enum Method {
    /**
     * Spelled in upper case, as HTTP names the methods.
     */
    GET,
    POST,
    PUT,
    DELETE,
    OPTIONS
}
