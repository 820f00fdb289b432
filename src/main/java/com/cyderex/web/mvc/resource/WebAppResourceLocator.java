package com.cyderex.web.mvc.resource;

import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * Locates the resources of a web application module: first in the web application,
 * then on the class path.
 */
public class WebAppResourceLocator {

    private final ServletContext servletContext;

    /**
     * Constructor.
     * @param servletContext the servlet context of the module
     */
    public WebAppResourceLocator(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * Opens a resource.
     * @param path the path, relative to the web application root (a leading slash is allowed)
     * @return the stream, or null when the resource does not exist
     */
    public InputStream getInputStream(String path) {
        // The servlet context needs a leading slash.
        String webPath = path.startsWith("/") ? path : "/" + path;
        InputStream input = servletContext.getResourceAsStream(webPath);
        if (input == null) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // A thread may have no context class loader; this class's loader is used then.
            if (cl == null) {
                cl = WebAppResourceLocator.class.getClassLoader();
            }
            // Class path names have no leading slash.
            input = cl.getResourceAsStream(webPath.substring(1));
        }
        return input;
    }

    /**
     * Returns the servlet context.
     * @return the servlet context
     */
    public ServletContext getServletContext() {
        return servletContext;
    }
}
