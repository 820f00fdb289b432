package com.cyderex.web.mvc;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: serves the example module (src/main/webapp) in embedded Jetty on a free loopback port.
 */
public final class ModuleServer {

    private final Server server;
    private final WebAppContext context;

    private ModuleServer(Server server, WebAppContext context) {
        this.server = server;
        this.context = context;
    }

    /**
     * Starts the example module.
     * @return the running server
     * @throws Exception if it does not start
     */
    public static ModuleServer start() throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.setParentLoaderPriority(true);
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        return new ModuleServer(server, context);
    }

    /**
     * Returns the servlet context of the module.
     * @return the servlet context
     */
    public ServletContext getServletContext() {
        return context.getServletContext();
    }

    /**
     * Returns the base URL of the module.
     * @return the URL, without a trailing slash
     */
    public String getUrl() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Stops the module.
     * @throws Exception if it does not stop
     */
    public void stop() throws Exception {
        server.stop();
    }
}
