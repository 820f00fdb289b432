package com.cyderex.rtx.actions;

import com.cyderex.rtx.beans.DefaultOperationBean;

/**
 * What an operation chain answers: its last result code, the values of its outputs, the exception
 * that ended it with the "error" result code, and whether it reached an output port (so that a
 * reply is due).
 */
public class ActionResultBean extends DefaultOperationBean {
    private static final long serialVersionUID = 1L;

    /**
     * Transient: a deserialized bean has a null exception.
     */
    private final transient Throwable exception;
    private final boolean outputPortReached;

    /**
     * Constructor.
     * @param resultCode the result code
     * @param exception the exception, or null
     * @param outputPortReached true if the chain reached an output port
     */
    public ActionResultBean(String resultCode, Throwable exception, boolean outputPortReached) {
        // Result code and outputs are held by DefaultOperationBean.
        setResultCode(resultCode);
        this.exception = exception;
        this.outputPortReached = outputPortReached;
    }

    /**
     * Returns the exception that ended the chain.
     * @return the exception, or null
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * Tells whether the chain reached an output port.
     * @return true if a reply is due
     */
    public boolean isOutpuPortReached() {
        return outputPortReached;
    }

    @Override
    public String toString() {
        // Outputs follow the bracket through the superclass's toString.
        return "ActionResultBean[" + getResultCode() + (outputPortReached ? ", output" : "") + "]" + super.toString();
    }
}
