package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.RuntimeConfiguration;

/**
 * Looks up the application of a module through an application instance provider.
 */
public final class ApplicationFactory {

    /** Constructor. */
    private ApplicationFactory() {
    }

    /**
     * Returns the application of a module.
     * @param providerClass the name of the instance provider class
     * @param configuration the module configuration
     * @return the application
     * @throws RTXException if the provider cannot be created
     */
    public static RTXApplication lookupApplication(String providerClass, RuntimeConfiguration configuration)
            throws RTXException {
        try {
            ClassLoader cl = configuration.getClassLoader() != null
                    ? configuration.getClassLoader() : ApplicationFactory.class.getClassLoader();
            // The class must be DefaultApplicationInstanceProvider or a subclass with a public
            // no-argument constructor. Any failure, including one from getApplication, ends as
            // RTXException.
            DefaultApplicationInstanceProvider provider = (DefaultApplicationInstanceProvider) Class
                    .forName(providerClass, true, cl).newInstance();
            return provider.getApplication(configuration);
        } catch (Exception e) {
            throw new RTXException("Unable to look up the application with " + providerClass, e);
        }
    }
}
