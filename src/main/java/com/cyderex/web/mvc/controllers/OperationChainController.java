/*
 * Handles requests mapped to *.opchain.do by running a chain of operation services and turning the
 * final result code into a route. execute checks the secure-protocol rules on the chain's first
 * step. computeRoote then calls executeOperationService and getNextServiceToExecute in turn,
 * following result codes from one operation to the next until it reaches a redirect, a page or no
 * further service. A NavigableOperationChainBinding created for each request receives callbacks
 * around each operation and when the chain completes or fails. The navigation status held by the
 * WebNavigationContext is shared state that records chain history, logic path and link id, and the
 * session context is updated in a finally block whatever the outcome.
 */
package com.cyderex.web.mvc.controllers;

import com.cyderex.log.LogUtils;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.blob.VolatileResources;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.MonitorService;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.security.AccessAware;
import com.cyderex.rtx.security.PermissionException;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * This controller enables the execution of a chain composed of one or more operations.
 * After execution the controller returns the result Route.
 */
@Controller
@RequestMapping("*.opchain.do")
public class OperationChainController extends AbstractController {

	/**
	 * Entry point for GET and POST; returns the built route, a redirect, or null when the chain
	 * ends without a page.
	 */
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.POST})
	public Object execute(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	
	    WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
		WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();
		// The status logic path names the operation that starts this request's chain; it is
		// resolved to an OperationService below.
		String operationId = status.getLogicPath();
		
		logDebug("================== Executing Operation Chain - source: " + 
                status.getLogicPath() + " ==================");
		
		RTXManager rtx = getRTXManager();
        
		OperationService opService = rtx.getOperationService(operationId);
		// A new binding for each request; its callbacks run in this order: prepareChainContext
		// (entry step only), then pre and postExecuteOperation for each operation, then
		// onChainCompleted or onChainError.
		OperationChainBinding opChainBinding = new NavigableOperationChainBinding(rtx);
		
        // An empty chain history marks this request as the chain's entry point, so the security
        // checks, request flags, step registration and context preparation run only there and not
        // on later steps.
        if(status.getOperationChainHistory().isEmpty()) {
			// manage security and secured modules
			boolean secure = opService.getAdapter(OperationDecoratorService.class).isSecure();
			// The operation counts as secure if its decorator says so or the current module
			// context is secure; a null module context counts as not secure.
			secure = (secure || (status.getModuleContext() != null && status.getModuleContext().isSecure()));
			if (secure && !Requests.isSecure(request)) {
				// When protocol switching is enabled in configuration, the client is redirected to
				// the secure URI; otherwise the request is rejected.
				if (rtx.getConfiguration().getBooleanProperty("secure.protocol.switch.enabled")) {
					UriBuilder uriBuilder = UriBuilderFactory.newSecureRedirectUriBuilder(request, rtx);
					return Route.clientRedirectTo( uriBuilder.build(), request ).build();
				} else {
					throw new WebSecurityException("Unable to access the secure operation '" +
						operationId + "' with an unsecure HTTP request");
				}
			}
			// The computed flag is stored in request scope whether true or false, so later steps
			// can read which schema to use.
			context.set("com.cyderex.rtx.USE_SECURE_SCHEMA", secure, Scope.REQUEST);
			status.setAutoRedirectRequired(true);

			// mark the request as running inside an operation
			context.set("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE, Scope.REQUEST);
			
			// register the entry point of the chain
			status.registerOperationChainStep(opService.getId());
    		   
			// prepare the context
		    opChainBinding.prepareChainContext(context);
        }		    
				
		// navigation
		Route route = null;

		try {
			// Any exception from the chain is handed to the binding's onChainError; route stays
			// null unless computeRoote returns normally.
			route = computeRoote(opService, context, opChainBinding, request);
		} catch (Exception e) {
			opChainBinding.onChainError(e, context);
		} finally {
			// Runs even after an error: merges volatile resources, updates and cleans the session,
			// and reports whether a redirect is needed.
			boolean redirect = updateSessionContext(context, request, response);
			// With a route and a requested redirect, the response becomes a redirect to the
			// route's logic path plus the application server's URL extension, and this return from
			// the finally block replaces the computed route; Ajax requests get a client-side
			// redirect instead.
			if (route != null && redirect) {
				UriBuilder redirectUrl = UriBuilderFactory.newUriBuilder(request, rtx );
				redirectUrl.setAbsolute(true);
				redirectUrl.setPath(route.getLogicPath() + rtx.getModelService().getApplicationServerModel().getUrlExt());
				if (status.isAjax()) {
					return Route.clientRedirectTo(redirectUrl.build(), request).build();
				} else {
					return Route.redirectTo(redirectUrl.build()).build();
				}
			}
			logDebug("================== Leaving Operation Chain ==================");
		}

		// compute the object that holds the view rendering info
		return route != null ? route.build() : null;
	}
	
	/**
	 * Loops through the chain until a result code ends it with a redirect, the wr_redirect
	 * controller, a page route or null; otherwise the code names the next operation, whose id
	 * becomes the new logic path. Example: a "success" code whose primary link targets another
	 * operation runs that operation next, and one whose target is a page breaks the loop and
	 * returns a page route. onChainCompleted is called once on each normal exit.
	 */
	private Route computeRoote(final OperationService opService, final WebNavigationContext context, final OperationChainBinding opChainBinding, final HttpServletRequest request) throws Exception {
		WebNavigationStatus status = context.getStatus();
		OperationService nextOpService = opService;
		Service nextService;
		while (true) {
			String resultCode = executeOperationService(nextOpService, context, opChainBinding);
			// A code such as "redirect./x" yields the URL "/x" once the prefix is removed.
			if (resultCode.startsWith("redirect.")) {
				opChainBinding.onChainCompleted(context);
				// No error, redirect
				String redirectURL = StringUtils.removeStart(resultCode, "redirect.");
				if (status.isAjax()) {
					return Route.clientRedirectTo(redirectURL,request);
				} else {
					return Route.redirectTo(redirectURL);
				}
			} else if (resultCode.startsWith("forward.") && resultCode.endsWith("wr_redirect")) {				
				opChainBinding.onChainCompleted(context);
				return Route.toController("/wr_redirect.exit.do");
			} else {
				nextService = getNextServiceToExecute(nextOpService, resultCode, context);
				// A null or non-operation service stops the loop, and the check after it chooses
				// between a page route and null.
				if (nextService instanceof OperationService) {
					nextOpService = (OperationService) nextService;
					status.setLogicPath(nextOpService.getId());
				} else {
					break;
				}
			}
		}

		// compute the object that holds the view rendering info
		if (nextService instanceof PageService) {
			// Page visits are tracked by the monitor service just like operations, and the logic
			// path is set to the page id before the completion callback runs.
			MonitorService.get( getRTXManager() ).track( nextService.getId(), context );

			status.setLogicPath( nextService.getId() );
			opChainBinding.onChainCompleted(context);
			return Route.toPage( nextService.getId() );
		} else {
			opChainBinding.onChainCompleted(context);
			return null;
		}
	}

	/**
	 * Runs one operation and returns its result code as passed through the binding's
	 * postExecuteOperation, which may replace it. The operation id is pushed on the thread-local
	 * service stack for the duration and popped in finally, even on failure.
	 */
	private String executeOperationService(OperationService service, WebNavigationContext context, OperationChainBinding binding) throws Exception{
		WebNavigationStatus status = context.getStatus();
		String operationId = service.getId();
		try
        {
			ThreadLocalContext.pushService( operationId );

			// work on the current request scope
		    OperationDecoratorService decoratorService = service.getAdapter( OperationDecoratorService.class );
			ScopedContext _requestContext = context.getScopedContext(Scope.REQUEST);

			binding.preExecuteOperation(service, context);
			
			// access control
			if (service instanceof AccessAware) {
				// Access is checked after preExecuteOperation but before the context is
				// precomputed, so a denied operation never executes.
				if (!((AccessAware) service).isAccessible(context)) {
					throw new PermissionException("Access denied", service.getId(), service.getId());
				}
			}
			
			logDebug("Preparing the context before execution of operation: " + operationId);
			decoratorService.precomputeContext(context);
			//********* DEBUG
			if (getLog().isTraceEnabled()) {
				for (Iterator<Map.Entry<Object,Object>> i = _requestContext.toMap().entrySet().iterator(); i.hasNext(); ) {
					Map.Entry<Object,Object> e = i.next();
					LogUtils.logTrace(e.getKey() + "=", e.getValue(), 300, this);
				}
			}

			// execute the operation bean
			logDebug("Executing the operation service for '"
					+ operationId + "'");
			MonitorService.get( getRTXManager() ).track( operationId, context );

			long t1 = System.currentTimeMillis();
			// Elapsed time is measured in milliseconds, and the operation logs it at info level
			// when it reaches the configured threshold; with a threshold of 500 and 620 ms elapsed
			// it logs "Execution done in 620 ms".
			Object resultBean = service.execute(context);
			long deltaTime = System.currentTimeMillis() - t1;
			if (deltaTime >= getRTXManager().getConfiguration().getLogExecutionTimeThreshold()) {
				service.logInfo("Execution done in " + deltaTime + " ms");
			}
			logDebug("Computing the new context after operation '"
					+ operationId + "' execution");
			decoratorService.computeNewContext(resultBean, context );
			//********* DEBUG
			if (getLog().isTraceEnabled()) {
				for (Iterator<Map.Entry<Object,Object>> i = _requestContext.toMap().entrySet().iterator(); i.hasNext(); ) {
					Map.Entry<Object,Object> e = i.next();
					LogUtils.logTrace(e.getKey() + "=", e.getValue(), 300, this);
				}
			}
			String linkId = context.getStatus().getLinkId();
			status.setLinkId(StringUtils.defaultIfEmpty(linkId, status.getLinkId()));
			if (resultBean == null) {
				final RTXException e = new RTXException("[" + operationId + "]" + service.getClass() + ".execute() returned a null bean");
				logError("Unable to compute the next service to execute", e);
				throw e;
			}

			// determine the result code
			String resultCode = (String)PropertyUtils.getProperty(resultBean, "resultCode");
			logDebug("resultCode=" + resultCode);
			if (resultCode == null) {
				final RTXException e = new RTXException(service.getClass()+ ".execute() returned a bean with resultCode=null");
				logError("Unable to determine the next service to execute", e);
				throw e;
			}
			return binding.postExecuteOperation(service, resultCode, context);
		} finally {
			ThreadLocalContext.popService();
		}
	}

	/**
	 * Resolves a result code to the next service to run, or returns null when none exists.
	 */
	private Service getNextServiceToExecute(OperationService service, String resultCode, WebNavigationContext context) throws WebException, RTXException {
		RTXManager rtx = getRTXManager();

        Service nextService = null;

        // Only success and error codes, bare or with a dot suffix, consult outgoing links and the
        // start page; "success.saved" qualifies, while "successful" does not.
        if (resultCode.equals("success") || resultCode.equals("error") || resultCode.startsWith("success.") || resultCode.startsWith("error.")) {
            WebNavigationStatus status = context.getStatus();
            OperationDecoratorService decoratorService = service.getAdapter( OperationDecoratorService.class );
            String linkId = decoratorService.getPrimaryOutgoingLink(resultCode);
            // A blank primary link, or a link whose target service does not exist, falls through
            // to the start-page fallback below.
            if (!StringUtils.isBlank(linkId)) {
                status.setLinkId(linkId);
				status.registerOperationChainLink(linkId);
                String targetId = rtx.getLinkService(linkId).getLinkInfo(context).getTargetId();
                if (rtx.serviceExists(targetId)) {
                    nextService = rtx.getService(targetId);
                    return nextService;
                }
            }
            String startPageId = status.getStartPageId();
            // Falls back to the page that started the navigation and restores sub contexts first;
            // when an actual page target reference is present, its id and module context replace
            // the start page id and start module context.
            if (startPageId != null && rtx.serviceExists(startPageId)) {
				ModuleContext startModuleContext = status.getStartModuleContext();
                NavigationActions.restoreSubContexts(context, rtx);
                if (status.getActualPageTargetRef() != null) {
                    ScopedId startPageRef = status.getActualPageTargetRef();
                    startPageId = startPageRef.getId();
                    startModuleContext = ModuleContext.provideNew(startPageRef.getModuleContextId(), getRTXManager());
                } else {
                	startPageId = status.getStartPageId();
                	startModuleContext = status.getStartModuleContext();
				}
				NavigationActions.handleImplicitPageActions(startPageId, startModuleContext, context, rtx);
				// A null or empty module context leaves the current one in place.
				if (startModuleContext != null && !startModuleContext.isEmpty()) {
					status.setModuleContext(startModuleContext);
				}
                nextService = rtx.getService(startPageId);
                return nextService;
            }
        }
        // Any other code, and success or error codes with no usable link or start page, is read as
        // a logic path; "forward.home" is resolved as "home".
        if (resultCode.startsWith("forward.")) {
			resultCode = resultCode.substring("forward.".length()); 
        }
		String logicPath = resolveLogicPath(resultCode);
		if (rtx.serviceExists(logicPath)) {
            nextService = rtx.getService(logicPath);
        }

        return nextService;
    }
	
	/**
	 * Merges volatile request resources into the session before the base update, and discards all
	 * sub contexts when the request flags INVALIDATE_SESSION or CLEAR_SESSION; the boolean from
	 * cleanupSessionContext tells execute whether to redirect.
	 */
	@Override
	protected boolean updateSessionContext(WebNavigationContext context, HttpServletRequest request, HttpServletResponse response) throws WebException, RTXException {
		VolatileResources.mergeVolatileResources(context.getRequestContext() , context.getSessionContext());
		super.updateSessionContext(context, request, response);
	    
	    if (context.getBoolean("INVALIDATE_SESSION", Scope.REQUEST)
				|| context.getBoolean("CLEAR_SESSION", Scope.REQUEST)){
	        SubContextManagerService subContextManager = (SubContextManagerService) getRTXManager().getService("_subContextManager", SubContextManagerService.class);
	        subContextManager.discardAllSubContexts(context);
	    }	    
	    return cleanupSessionContext(context, request, response);
	}
}
