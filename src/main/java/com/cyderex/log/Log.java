package com.cyderex.log;

/**
 * The CydeRex log, a commons-logging log under the runtime's own name.
 */
public interface Log extends org.apache.commons.logging.Log {
}
