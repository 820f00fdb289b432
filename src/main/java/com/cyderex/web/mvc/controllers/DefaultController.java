package com.cyderex.web.mvc.controllers;

import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Fallback controller for unrecognized request paths.
 */
@Controller
@RequestMapping("*.default.do")
public class DefaultController extends AbstractController  {
    /**
     * Default controller.
     * @param request The http servlet request.
     * @param response The servlet response.
     * @return Never returns normally.
     * @throws Exception Always, since the request path is not recognized.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST})
    public Object fallback(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY
        .get(request);
        WebNavigationStatus status = context.getStatus();
        // Always throws. Status 404 carries the unmatched request path into the error handling
        // instead of producing an empty response.
        throw new WebException("Unrecognized request path '"+status.getRequestPath()+"'").statusCode(HttpServletResponse.SC_NOT_FOUND); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
