/*
 * Wraps commons-logging logs in the runtime's own Log type. Each getLog call asks the
 * commons-logging factory for a log by class or by name, then returns a new CommonsLog. That
 * wrapper passes every level check and message call straight to the log it holds, adding nothing.
 */
package com.cyderex.log;

/**
 * Creates the CydeRex logs over commons-logging.
 */
public final class LogFactory {

    /** Constructor. */
    private LogFactory() {
    }

    /**
     * Returns the log of a class.
     * @param clazz the class
     * @return the log
     */
    public static Log getLog(Class<?> clazz) {
        // Each call builds a new wrapper, so callers keep the result, as RTXManager does in a
        // static field.
        return new CommonsLog(org.apache.commons.logging.LogFactory.getLog(clazz));
    }

    /**
     * Returns the log of a name.
     * @param name the log name
     * @return the log
     */
    public static Log getLog(String name) {
        return new CommonsLog(org.apache.commons.logging.LogFactory.getLog(name));
    }

    /** A log delegating to a commons-logging log. */
    private static final class CommonsLog implements Log, java.io.Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * This is the only field, so serializing a CommonsLog works only when the delegate object
         * is itself serializable.
         */
        private final org.apache.commons.logging.Log log;

        CommonsLog(org.apache.commons.logging.Log log) {
            this.log = log;
        }

        /**
         * Level checks are delegated too, so guards such as LogUtils' isDebugEnabled test follow
         * the underlying log's configuration.
         */
        public boolean isDebugEnabled() { return log.isDebugEnabled(); }
        public boolean isErrorEnabled() { return log.isErrorEnabled(); }
        public boolean isFatalEnabled() { return log.isFatalEnabled(); }
        public boolean isInfoEnabled() { return log.isInfoEnabled(); }
        public boolean isTraceEnabled() { return log.isTraceEnabled(); }
        public boolean isWarnEnabled() { return log.isWarnEnabled(); }
        public void trace(Object message) { log.trace(message); }
        public void trace(Object message, Throwable t) { log.trace(message, t); }
        public void debug(Object message) { log.debug(message); }
        public void debug(Object message, Throwable t) { log.debug(message, t); }
        public void info(Object message) { log.info(message); }
        public void info(Object message, Throwable t) { log.info(message, t); }
        public void warn(Object message) { log.warn(message); }
        public void warn(Object message, Throwable t) { log.warn(message, t); }
        public void error(Object message) { log.error(message); }
        public void error(Object message, Throwable t) { log.error(message, t); }
        public void fatal(Object message) { log.fatal(message); }
        public void fatal(Object message, Throwable t) { log.fatal(message, t); }
    }
}
