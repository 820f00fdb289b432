package com.cyderex.ws.soap;

/**
 * The binding styles of SOAP ports: with RPC the first body element names the operation, with
 * document the body elements are the input parameters of the operation.
 */
public enum SoapBindingStyle {
    /**
     * Both styles are literal; there is no constant for an encoded use.
     */
    RPC_LITERAL,
    DOCUMENT_LITERAL
}
