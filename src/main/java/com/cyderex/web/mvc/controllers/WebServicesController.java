/*
 * Spring controller that runs web-service ports for requests the Router has rewritten with the
 * suffixes declared here. It reads the logic path from the navigation status as a port or endpoint
 * id, finds the port model, fetches the matching PortService from RTX and hands it to a SOAP or
 * REST executor. The executor is stored in the navigation context under PortServiceExecutor.KEY.
 * Failures while executing go to the executor's handleException rather than propagating, but the
 * OPTIONS handler wraps them in a ServletException instead. Each handler calls invalidateSession
 * in a finally block.
 */
package com.cyderex.web.mvc.controllers;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.ws.PortService;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.ws.PortServiceExecutor;
import com.cyderex.web.mvc.ws.RestPortServiceExecutor;
import com.cyderex.web.mvc.ws.SoapPortServiceExecutor;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Dispatcher controller for RTX Web Services. It provides the entry points for
 * SOAP ports and REST service operations, locating the port from the logic path
 * and executing the related port service.
 */
@Controller
public class WebServicesController extends AbstractController {

    protected static final String PORT_PATH_SUFFIX = ".port.do";

    protected static final String REST_PATH_SUFFIX = ".rest.do";

    private static final String PATH_SEP = "/";

    /**
     * <b>Handle GET and POST requests</b>
     */
    @RequestMapping(value = { "/*" + PORT_PATH_SUFFIX }, method = { RequestMethod.GET, RequestMethod.POST })
    public Object port(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();

        String portId = status.getLogicPath();
        logDebug("================== Entering Port Controller (" + portId + ") ==================");

        RTXManager rtx = getRTXManager();
        PortServiceExecutor portExecutor = new SoapPortServiceExecutor(context, rtx);
        // Registered before the try block, so code running inside the execution can look up the
        // executor and the catch block reports through this same instance.
        PortServiceExecutor.KEY.set(context, portExecutor);

        try {
            WebServicesModel.PortModel portModel = WSService.get(rtx).getWebServicesModel().getPortById(portId);
            if (portModel == null) {
                // Thrown inside the try, so an unknown port is reported through handleException
                // like any other failure.
                throw new WebException("Unrecognized port " + portId).badRequest();
            } else {
                PortService portService = (PortService) rtx.getService(portModel.id);
                portExecutor.execute(portService);
            }
        } catch (Exception e) {
            logError("An error occurred processing request", e);
            portExecutor.handleException(e);
        } finally {
            // Runs on success and on failure alike.
            invalidateSession(request, status);
        }

        logDebug("================== Leaving Port Controller ==================");
        // Null with a response parameter tells Spring MVC the response was written here, by the
        // executor, so no view is rendered.
        return null;
    }

    /**
     * <b>Handle GET, POST, PUT and DELETE requests</b>
     */
    @RequestMapping(value = { "/*" + REST_PATH_SUFFIX }, method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT,
            RequestMethod.DELETE })
    public Object rest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();

        String endPointId = status.getLogicPath();
        logDebug("================== Entering REST Service Controller (" + endPointId + ") ==================");

        RTXManager rtx = getRTXManager();
        PortServiceExecutor portExecutor = new RestPortServiceExecutor(context, rtx);
        PortServiceExecutor.KEY.set(context, portExecutor);
        try {
            // An end point ID of the form "portId.operationId" leads to an operation of the port
            boolean restService = endPointId.indexOf(".") > 0;
            String portId = restService ? StringUtils.substringBefore(endPointId, ".") : endPointId;

            WebServicesModel.PortModel portModel = WSService.get(rtx).getWebServicesModel().getPortById(portId);
            if (portModel == null) {
                throw new WebException("Unrecognized REST Service endpoint " + endPointId).badRequest();
            } else {
                PortService portService = (PortService) rtx.getService(portModel.id);
                portExecutor.execute(portService);
            }

        } catch (Exception e) {
            logError("An error occurred processing request", e);
            portExecutor.handleException(e);
        } finally {
            invalidateSession(request, status);
        }

        logDebug("================== Leaving REST Service Controller ==================");
        return null;
    }

    /**
     * These are the only methods probed for the Allow answer; OPTIONS itself is not among them.
     */
    private static final String[] ALLOWED_METHODS = { "GET", "POST", "PUT", "DELETE" };

    /**
     * <b>Handle OPTIONS requests</b>
     */
    @RequestMapping(value = { "/*" + REST_PATH_SUFFIX }, method = { RequestMethod.OPTIONS })
    public void options(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();

        String endPointId = status.getLogicPath();
        logDebug("================== Entering REST Service Controller (" + endPointId + ") ==================");

        RTXManager rtx = getRTXManager();
        try {
            // An end point ID of the form "portId.operationId" leads to an operation of the port
            boolean restService = endPointId.indexOf(".") > 0;
            String portId = restService ? StringUtils.substringBefore(endPointId, ".") : endPointId;

            WebServicesModel.PortModel portModel = WSService.get(rtx).getWebServicesModel().getPortById(portId);
            if (portModel == null) {
                throw new WebException("Unrecognized REST Service endpoint " + endPointId).badRequest();
            } else {

                // StringUtils.split drops empty tokens, so a leading slash produces no empty first
                // fragment.
                String[] urlFragments = StringUtils.split(request.getServletPath(), PATH_SEP);
                StringBuilder methods = new StringBuilder();
                for (String httpMethod : ALLOWED_METHODS) {
                    StringBuilder key = new StringBuilder().append(httpMethod);
                    // Only fragments 2, 4, 6 and so on join the key; for fragments [api, orders,
                    // 42, x, 7] the key for GET is "GET|42|7".
                    for (int fragmentIndex = 2; fragmentIndex < urlFragments.length; fragmentIndex += 2) {
                        key.append('|').append(urlFragments[fragmentIndex]);
                    }
                    if (portModel.getOperationByKey(key.toString()) != null) {
                        // Builds a comma-separated list such as "GET,POST" in the order of the
                        // methods array.
                        methods.append(methods.length() > 0 ? "," : "").append(httpMethod);
                    }
                }

                // Both method headers are sent only when at least one operation matched, while the
                // origin and header permissions go out for every known port.
                if (methods.length() > 0) {
                    response.addHeader("Allow", methods.toString());
                    // Try to add the options related to CORS...
                    response.addHeader("Access-Control-Allow-Methods", methods.toString());
                }
                response.addHeader("Access-Control-Allow-Origin", "*");
                response.addHeader("Access-Control-Allow-Headers", "accept,content-type");
            }

        } catch (Exception e) {
            // No executor exists in this handler, so errors are wrapped and rethrown to the
            // servlet container.
            throw new ServletException("Unable to compute options for web-service " + endPointId, e);
        } finally {
            invalidateSession(request, status);
        }
    }
}
