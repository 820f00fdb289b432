package com.cyderex.web.mvc;

import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.session.SessionHandler;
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
        WebAppContext context = addModule(server, "src/main/webapp", "/");
        server.setHandler(context);
        server.start();
        return new ModuleServer(server, context);
    }

    /**
     * Starts the enterprise application "shop": the example module under /shop/example and the partner
     * module under /shop/partner, sharing the runtime classes.
     * @return the running server, on the example module
     * @throws Exception if it does not start
     */
    public static ModuleServer startApplication() throws Exception {
        // Both modules share one server and one connector, so one base URL reaches each by its
        // context path.
        Server server = new Server();
        WebAppContext example = addModule(server, "src/main/webapp", "/shop/example");
        HandlerCollection modules = new HandlerCollection();
        modules.addHandler(example);
        modules.addHandler(addModule(server, "src/main/partner", "/shop/partner"));
        server.setHandler(modules);
        server.start();
        return new ModuleServer(server, example);
    }

    /**
     * The first module added creates the only connector, on loopback with port 0 so the system
     * picks a free port. Later modules reuse it.
     */
    private static WebAppContext addModule(Server server, String folder, String contextPath) {
        if (server.getConnectors().length == 0) {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            connector.setPort(0);
            server.addConnector(connector);
        }
        WebAppContext context = new WebAppContext(folder, contextPath);
        // Parent classes load first, so both modules of startApplication use the same runtime
        // classes from the test class path.
        context.setParentLoaderPriority(true);
        // A failure at startup makes start() throw instead of leaving the module unavailable.
        context.setThrowUnavailableOnStartupException(true);
        // JSP support: Jasper, with the tag libraries found on the class path
        context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                ".*/standard-[^/]*\\.jar$|.*/jstl-[^/]*\\.jar$|.*/spring-webmvc-[^/]*\\.jar$");
        // Jasper runs as a container initializer. It needs the InstanceManager attribute, and the
        // starter bean runs the initializers when the context starts.
        context.setAttribute("org.eclipse.jetty.containerInitializers",
                Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addBean(new ServletContainerInitializersStarter(context), true);
        return context;
    }

    /**
     * Returns the servlet context of the module.
     * @return the servlet context
     */
    public ServletContext getServletContext() {
        return context.getServletContext();
    }

    /**
     * Returns a session of the module.
     * @param id the session id, as its cookie carries it
     * @return the session, or null
     */
    public HttpSession getSession(String id) {
        // The id from the cookie is first passed through the id manager, giving the form the
        // handler looks sessions up by.
        SessionHandler sessions = context.getSessionHandler();
        return sessions.getSession(sessions.getSessionIdManager().getId(id));
    }

    /**
     * Returns the base URL of the module.
     * @return the URL, without a trailing slash
     */
    public String getUrl() {
        // Port 0 was requested, so the real port is read from the connector; call this only after
        // start.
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
