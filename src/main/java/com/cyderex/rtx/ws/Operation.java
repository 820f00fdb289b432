package com.cyderex.rtx.ws;

/**
 * The operations of the data services.
 */
public enum Operation {
    /**
     * Permission operations attributes are upper-cased and then matched to these names.
     */
    READ, CREATE, UPDATE, DELETE
}
