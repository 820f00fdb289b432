package com.cyderex.log;

/**
 * An object that logs under its own log.
 */
public interface LogSupport {

    /**
     * Returns the log.
     * @return the log
     */
    Log getLog();

    /**
     * LogUtils calls these only after checking the level through getLog().
     */
    void logTrace(String message);

    void logDebug(String message);

    void logInfo(String message);

    void logError(String message, Throwable throwable);
}
