package com.cyderex.web.mvc.controllers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.ExpirationException;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.security.PermissionException;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.web.mvc.resource.Requests;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Manages an operation execution chain within a {@link com.cyderex.web.mvc.context.WebNavigationContext}.
 * </p>
 */
final class NavigableOperationChainBinding implements OperationChainBinding {

	// the RTX manager
	private final RTXManager rtx;

	// the first operation of the chain
	private String startOperationId;

	/**
	 * Constructs a new operation chain binding
	 * @param rtx the rtx manager
	 */
	protected NavigableOperationChainBinding(RTXManager rtx) {
		this.rtx = rtx;
	}

	/**
	 * @see com.cyderex.web.mvc.controllers.OperationChainBinding#prepareChainContext(com.cyderex.web.mvc.context.WebNavigationContext)
	 */
	@Override
	public void prepareChainContext(WebNavigationContext context)
			throws WebException, RTXException {
		ScopedContext requestContext = context.getScopedContext(Scope.REQUEST);
		WebNavigationStatus status = context.getStatus();

		// Mark the first service passed to this binding as start operation id
		startOperationId = status.getLogicPath();

		// Validate the context against the sub context manager
		SubContextManagerService subContextManager = (SubContextManagerService) rtx
				.getService("_subContextManager",
						SubContextManagerService.class);
		// Validity is checked before access rights, so an expired session raises
		// ExpirationException carrying the "fllbck" fallback from request scope.
		if (!subContextManager.isContextValid(context)) {
			throw new ExpirationException(
					"Request references an invalid or expired session",
					(String) context.get("fllbck", Scope.REQUEST));
		}

		// Check that the service exists and has the proper rights
		OperationService opService = (OperationService) rtx.getService(status.getLogicPath());
		// The logic path is assumed to name an OperationService; rights are checked on its
		// decorator adapter.
		OperationDecoratorService decoratorService = opService
				.getAdapter(OperationDecoratorService.class);
		try {
			decoratorService.checkAccessRights(context);
		} catch (PermissionException e) {
			// Permission failures surface as a WebSecurityException wrapping the original cause.
			throw new WebSecurityException("Invalid access rights", e);
		}

		// handle link to support for subcontext restoration and page
		// actions/parameters
		HttpServletRequest request = (HttpServletRequest) context.get(
				"HTTP_SERVLET_REQUEST", Scope.REQUEST);
		String link = status.getLinkId();
		// An empty "cmplink" becomes null, so below it counts as absent.
		String companionLink = StringUtils.defaultIfEmpty(Requests
				.getRequestAttributeOrParameter(request,
						"cmplink"),
				null);

		// if the first step in the chain is an "enter" or a "landmark"
		// link --> store the acting operation and the landmark link in the
		// requests context
		if (link == null && context.get("so", Scope.REQUEST) == null) {
			// Only when there is no link and no "so" in request scope does the chain start with a
			// synthetic link. For operation "op1" that is "op1.link" if it exists and is a
			// landmark, otherwise "op1.enter"; "so" records the acting operation only in the
			// landmark case.
			String landmarkLinkId = startOperationId + ".link";
			if (rtx.serviceExists(landmarkLinkId)
					&& rtx.getLinkService(landmarkLinkId).getLinkInfo()
							.isLandmarkLink()) {
				requestContext.set("so", status.getLogicPath());
				status.registerOperationChainLink(landmarkLinkId);
			} else {
				status.registerOperationChainLink(startOperationId + ".enter");
			}
		}

		// register the first link into the chain
		if (companionLink != null && link != null) {
			// A companion is recorded as one combined step, e.g. "ln1+ln2".
			status.registerOperationChainLink(link + "+" + companionLink);
		} else if (link != null) {
			status.registerOperationChainLink(link);
		}

		// Manage sub-context changes
		NavigationActions.handleSubContextChanges(context, rtx);
	}

	/**
	 * @see com.cyderex.web.mvc.controllers.OperationChainBinding#preExecuteOperation(com.cyderex.rtx.components.OperationService,
	 *      com.cyderex.web.mvc.context.WebNavigationContext)
	 */
	@Override
	public void preExecuteOperation(OperationService service, WebNavigationContext context)  throws WebException, RTXException {
		// Page actions run for the current link only; no companion link is passed.
		NavigationActions.handlePageActions(context.getStatus().getLinkId(), null, context, rtx);
	}

	/**
	 * @see com.cyderex.web.mvc.controllers.OperationChainBinding#postExecuteOperation(com.cyderex.rtx.components.OperationService,
	 *      java.lang.String, com.cyderex.web.mvc.context.WebNavigationContext)
	 */
	@Override
	public String postExecuteOperation(OperationService service,
			String resultCode, WebNavigationContext context)
			throws WebException, RTXException {
		// the result code is returned unchanged
		return resultCode;
	}

	/**
	 * @see com.cyderex.web.mvc.controllers.OperationChainBinding#onChainCompleted(com.cyderex.web.mvc.context.WebNavigationContext)
	 */
	@Override
	public void onChainCompleted(WebNavigationContext context)
			throws WebException, RTXException {
	}

	/**
	 * @see com.cyderex.web.mvc.controllers.OperationChainBinding#onChainError(java.lang.Throwable,
	 *      com.cyderex.web.mvc.context.WebNavigationContext)
	 */
	@Override
	public void onChainError(Throwable throwable, WebNavigationContext context)
			throws WebException, RTXException {
		WebNavigationStatus status = context.getStatus();
		StringBuilder descr = new StringBuilder();
		// Message example: "Unable to execute service 'op2' in chain [ln1 -> op2]". The original
		// throwable is kept as the cause.
		descr.append("Unable to execute service '").append(status.getLogicPath());
		descr.append("' in chain [").append(StringUtils.join(status
				.getOperationChainHistory(), " -> ")).append("]");
		throw new WebException(descr.toString(), throwable);
	}
}
