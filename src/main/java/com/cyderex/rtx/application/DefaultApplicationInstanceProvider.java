package com.cyderex.rtx.application;

import com.cyderex.rtx.core.RuntimeConfiguration;

/**
 * Provides a stand-alone module with an application of its own.
 */
public class DefaultApplicationInstanceProvider {

    /**
     * Returns the application of a module.
     * @param configuration the module configuration
     * @return a new application
     */
    public RTXApplication getApplication(RuntimeConfiguration configuration) {
        // Every call gives a new application with no session manager, so a module shares neither
        // its application nor its sessions.
        return new RTXApplication(configuration);
    }
}
