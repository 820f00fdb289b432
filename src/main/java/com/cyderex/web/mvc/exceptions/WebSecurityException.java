/*
 * WebException with status 400 that can carry hints. Through ErrorHints, ErrorInterpreter adds
 * them to its suggested fixes.
 */
package com.cyderex.web.mvc.exceptions;

import com.cyderex.rtx.ErrorHints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebSecurityException extends WebException implements ErrorHints {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until the first addHint call creates the list.
     */
    private List<String> hints;

    public WebSecurityException(String message) {
        super(message);
        statusCode(400);
    }

    public WebSecurityException(String message, Throwable throwable) {
        super(message, throwable);
        statusCode(400);
    }

    public WebSecurityException addHint(String hint) {
        if (hints == null) {
            hints = new ArrayList<String>();
        }
        hints.add(hint);
        return this;
    }

    /**
     * Returns a read-only view, or an empty list when no hint was added.
     */
    public List<String> getHints() {
        if (hints==null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(hints);
    }
}
