package com.cyderex.rtx.actions;

/**
 * What an operation chain answers: its last result code, the exception that ended it with the
 * "error" result code, and whether it reached an output port (so that a reply is due).
 */
public class ActionResultBean {

    private final String resultCode;
    private final Throwable exception;
    private final boolean outputPortReached;

    /**
     * Constructor.
     * @param resultCode the result code
     * @param exception the exception, or null
     * @param outputPortReached true if the chain reached an output port
     */
    public ActionResultBean(String resultCode, Throwable exception, boolean outputPortReached) {
        this.resultCode = resultCode;
        this.exception = exception;
        this.outputPortReached = outputPortReached;
    }

    /**
     * Returns the result code of the chain.
     * @return the result code ("error" when the chain failed)
     */
    public String getResultCode() {
        return resultCode;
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
        return "ActionResultBean[" + resultCode + (outputPortReached ? ", output" : "") + "]";
    }
}
