/*
 * ServletException that carries an HTTP status code, 500 unless changed. The setters return this,
 * so a status can be chained onto the constructor at the throw site.
 */
package com.cyderex.web.mvc.exceptions;

import javax.servlet.ServletException;

public class WebException extends ServletException {

    private static final long serialVersionUID = 1L;

    private int statucCode = 500;

    public WebException(String message) {
        super(message);
    }

    public WebException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Any int is accepted; no range check is made.
     */
    public WebException statusCode(int statucCode) {
        this.statucCode = statucCode;
        return this;
    }

    public WebException badRequest() {
        this.statucCode = 400;
        return this;
    }

    public WebException notFound() {
        this.statucCode = 404;
        return this;
    }

    public int getStatusCode() {
        return statucCode;
    }

}
