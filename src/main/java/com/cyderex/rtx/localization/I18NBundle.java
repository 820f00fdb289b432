package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

/**
 * A message bundle that the runtime manager of its module is handed to.
 */
public interface I18NBundle {

    /**
     * Hands the runtime manager to the bundle.
     * @param rtx the runtime manager
     * @throws RTXException if the bundle cannot be set up
     */
    void setRuntimeManager(RTXManager rtx) throws RTXException;

    /**
     * Reads the messages again.
     * @throws RTXException if they cannot be read
     */
    void refreshBundle() throws RTXException;
}
