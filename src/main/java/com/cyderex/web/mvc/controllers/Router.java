/*
 * Maps the logic path of a navigation status to a controller route, trying rules in a fixed order:
 * the static path table, the configured admin path, a web-service port matched on the whole path,
 * a REST operation matched on the first two segments plus HTTP method and remaining segments, a
 * few built-in user, data and file paths, and finally a default route built from the path itself.
 * Along the way it rewrites the status, changing the logic path and the stateful-navigation flag.
 * The target controllers then read these back; WebServicesController, for example, takes the
 * rewritten logic path as its port or endpoint id.
 */
package com.cyderex.web.mvc.controllers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.SessionAwareService;
import com.cyderex.rtx.events.EventHandler;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Computes the controller route for a web navigation status.
 */
final class Router {

    /**
     * One shared instance serves every resource-type key in the table below; it keeps no state of
     * its own.
     */
    private static final RouteHandler RESOURCES_CONTROLLER_HANDLER = new ResourcesControllerHandler();

    /**
     * Keys must equal the whole logic path and are checked before any other rule, so they win over
     * a port or service with the same path.
     */
    private static final Map<String, RouteHandler> STATIC_LOGIC_PATHS = new HashMap<String, RouteHandler>();

    static {
        STATIC_LOGIC_PATHS.put("login", new LoginHandler());
        STATIC_LOGIC_PATHS.put("wr_redirect", new RedirectControllerHandler());
        STATIC_LOGIC_PATHS.put("wsdl", RESOURCES_CONTROLLER_HANDLER);
        STATIC_LOGIC_PATHS.put("wadl", RESOURCES_CONTROLLER_HANDLER);
        STATIC_LOGIC_PATHS.put("xsd", RESOURCES_CONTROLLER_HANDLER);
        STATIC_LOGIC_PATHS.put("swagger", RESOURCES_CONTROLLER_HANDLER);
        STATIC_LOGIC_PATHS.put("api-docs", RESOURCES_CONTROLLER_HANDLER);
    }

    private Router() {
    }

    /**
     * Requires a non-null logic path, since it is compared and split directly. Returns early for
     * every special case and otherwise falls through to the default route at the end.
     */
    protected static Route processRequest(WebNavigationStatus status, HttpServletRequest request, RTXManager rtx) throws WebException, RTXException {

        // Stays null unless a port, a REST operation or an event-handler service supplies a
        // suffix.
        String forwardSuffix = null;

        RouteHandler routeHandler = STATIC_LOGIC_PATHS.get(status.getLogicPath());
        if (routeHandler != null) {
            return routeHandler.handle(status, request, rtx);
        }

        // Exact equality with the "path" admin-area property; if that property is absent, nothing
        // matches here.
        if (status.getLogicPath().equals(rtx.getModelService().getAdminAreaProperty("path"))) {
            return Route.toController("/home.admin.do");
        }

        // If the logic path is a port path, it is replaced by the port ID and the
        // PORT_PATH_SUFFIX is used, so that the port controller is reached
        WSService wsService = WSService.get(rtx);
        WebServicesModel service = wsService.getWebServicesModel();
        WebServicesModel.PortModel port = service.getPortByPath(status.getLogicPath());
        if (port != null) {
            forwardSuffix = WebServicesController.PORT_PATH_SUFFIX;
            // The port id replaces the path, because the port controller reads the logic path back
            // as the id to look up.
            status.setLogicPath(port.id);
            status.setStatefulNavigation(false);
        } else {
            // If the user specified a subpart of the urlPath, this must be excluded in
            // building the key to check with REST service OPeration. The rule to compute
            // the key is HTTP method + '|' + subpart
            String[] tokens = status.getLogicPath().split("/");
            // Example: GET on "api/orders/42" gives portPath "api/orders" and mask "|42", so the
            // operation key is "GET|42"; for a path with exactly two segments the key is just the
            // method, such as "GET".
            if (tokens.length >= 2) {
                String portPath = tokens[0] + "/" + tokens[1];
                port = service.getPortByPath(portPath);

                StringBuilder mask = new StringBuilder();
                String[] urlFragments = status.getLogicPath().split("/");
                if (urlFragments.length > 2) {
                    for (int i = 2; i < urlFragments.length; i++) {
                        mask.append('|').append(urlFragments[i]);
                    }
                }

                // If port is defined try the URI to find an OK operation
                if (port != null) {
                    WebServicesModel.OperationModel opModel = port.getOperationByKey(request
                            .getMethod() + mask.toString());
                    if (opModel != null) {
                        forwardSuffix = WebServicesController.REST_PATH_SUFFIX;
                        // The "portId.operationId" form is split at its first dot by the REST
                        // controller to find the port again.
                        status.setLogicPath(opModel.port.id + "." + opModel.id);
                        Service ops = rtx.getService(opModel.id);
                        // The flag is true only when the operation's service is session-aware and
                        // reports itself stateful; any other service type gives stateless
                        // navigation.
                        boolean stateFull = ops instanceof SessionAwareService
                                && ((SessionAwareService) ops).isStateful();
                        status.setStatefulNavigation(stateFull);
                    }
                }
            }

            // These built-in paths apply only when the first two segments matched no port. The
            // exact "users/login" and "users/register" checks come before the general "users/"
            // prefix, so the order matters. Appending "/" makes "data" itself match while
            // "database" does not.
            if (port == null && "users/login".equals(status.getLogicPath())) {
                status.setStatefulNavigation(false);
                return Route.toController(status.getLogicPath(), ".auth.do");
            } else if (port == null && (status.getLogicPath() + "/").startsWith("data/")) {
                status.setStatefulNavigation(false);
                return Route.toController("data.do");
            } else if (port == null && status.getLogicPath().startsWith("files/download")) {
                status.setStatefulNavigation(false);
                return Route.toController("blob.do");
            } else if (port == null && status.getLogicPath().startsWith("files/upload")) {
                status.setStatefulNavigation(false);
                return Route.toController("blob.do");
            } else if (port == null && status.getLogicPath().equals("users/register")) {
                status.setStatefulNavigation(false);
                return Route.toController("registerUser.do");
            } else if (port == null && (status.getLogicPath() + "/").startsWith("users/")) {
                status.setStatefulNavigation(false);
                return Route.toController("updateUser.do");
            }
        }

        // When the service is an event handler, this replaces any suffix chosen above.
        if (rtx.serviceExists(status.getLogicPath()) && rtx.getService(status.getLogicPath()) instanceof EventHandler) {
            forwardSuffix = Route.EVENT_PATH_SUFFIX;
        }
        // Slashes become underscores, so for example "sales/report" routes to controller
        // "sales_report".
        return Route.toController(status.getLogicPath().replace('/', '_'), forwardSuffix);
    }

    private static abstract class RouteHandler {
        abstract Route handle(WebNavigationStatus status, HttpServletRequest request, RTXManager rtx);
    }

    private static class LoginHandler extends RouteHandler {
        @Override
        Route handle(WebNavigationStatus status, HttpServletRequest request, RTXManager rtx) {
            return Route.toController("/execute.login.do");
        }
    }

    private static class RedirectControllerHandler extends RouteHandler {
        @Override
        Route handle(WebNavigationStatus status, HttpServletRequest request, RTXManager rtx) {
            return Route.toController("/wr_redirect.enter.do");
        }
    }

    /**
     * Passes the logic path (e.g. "wsdl") with the ".res.do" suffix and always forces stateless
     * navigation.
     */
    private static class ResourcesControllerHandler extends RouteHandler {
        @Override
        Route handle(WebNavigationStatus status, HttpServletRequest request, RTXManager rtx) {
            status.setStatefulNavigation(false);
            return Route.toController(status.getLogicPath(), ".res.do");
        }
    }
}
