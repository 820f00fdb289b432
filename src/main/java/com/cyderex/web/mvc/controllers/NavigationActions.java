package com.cyderex.web.mvc.controllers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.core.ExpirationException;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.links.LinkService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.page.MultiPageManagerService;
import com.cyderex.rtx.page.PageActions;
import com.cyderex.rtx.page.PageService;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.resource.Requests;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for subcontext and multi-page handling during navigation; not instantiable.
 */
public class NavigationActions {
	/**
	 * Window id under which boxed requests wrap their multi-page state.
	 */
	private static final String WRAPPER_WINDOW_ID = "TOP";

	private NavigationActions() {
	}

	/**
	 * Manage Sub-Context changes, on the base of the {@link NavigationStatus}
	 * status of the {@link WebNavigationContext}.
	 * <ul>
	 * <li>discards all subcontexts when following a landmark link, then
	 * reopens those of the current module stack</li>
	 * </ul>
	 * 
	 * @param context
	 *            the web context
	 * @param rtx
	 *            the rtx
	 * @throws RTXException
	 *             if RTX exception occurs
	 */
	public static void handleSubContextChanges(WebNavigationContext context,
			RTXManager rtx) throws RTXException {

		SubContextManagerService manager = (SubContextManagerService) rtx
				.getService("_subContextManager",
						SubContextManagerService.class);
		WebNavigationStatus status = context.getStatus();
		String linkId = status.getLinkId();
		String serviceId = status.getLogicPath();

		// validate the subcontext manager
		if (!manager.isContextValid(context)) {
			// Same validity check as NavigableOperationChainBinding, using the request-scope
			// "fllbck" as the fallback.
			throw new ExpirationException(
					"Request references an invalid or expired session",
					(String) context.get("fllbck",
							Scope.REQUEST));
		}
		// handle 'always visible session contexts'
		if (manager.isContextAlwaysValid(context)) {
			// For always-valid contexts the fallback becomes "<modelId>.<siteViewId>" of the
			// service's ancestor site view, e.g. "m1.sv2". Operations go through their decorator,
			// which exposes the parent container.
			Service service = rtx.getService(serviceId);
			String containerId = null;
			if (service instanceof OperationService) {
				service = ((OperationService) service)
						.getAdapter(OperationDecoratorService.class);
			}
			if (service instanceof PageService) {
				containerId = ((PageService) service).getParentContainerId();
			} else if (service instanceof OperationDecoratorService) {
				containerId = ((OperationDecoratorService) service)
						.getParentContainerId();
			}
			if (containerId != null) {
				ModelService ms = rtx.getModelService();
				String siteViewId = ms.getAncestorSiteView(containerId);
				if (siteViewId != null) {
					context.set("fllbck", ms
							.getModelId()
							+ "." + siteViewId, Scope.REQUEST);
				}
			}
		}

		// discard all subcontext if required by required link
		boolean fixSubContexts = false;
		// Links ending in ".redirect", "impl" or "validation-failed" never discard subcontexts.
		// The same suffixes bypass handlePageActions, so keep the two lists aligned. "impl" is a
		// plain suffix match, so any id ending in those letters qualifies.
		if (linkId != null
				&& (linkId.endsWith(".redirect") || linkId.endsWith("impl") || linkId
						.endsWith("validation-failed"))) {
			fixSubContexts = false;
		} else if (StringUtils.isBlank(linkId) && serviceId != null) {
			String landmarkLinkId = serviceId + ".link";
			fixSubContexts = rtx.serviceExists(landmarkLinkId)
					&& rtx.getLinkService(landmarkLinkId).getLinkInfo()
							.isLandmarkLink();
		} else if (!StringUtils.isBlank(linkId)) {
			fixSubContexts = rtx.getLinkService(linkId).getLinkInfo()
					.isLandmarkLink();
		}

		if (fixSubContexts) {
			// After discarding, subcontexts are reopened in module-context order, but only when
			// the service's parent module matches the module context's. A context value "a.b"
			// opens "a" and then "b".
			manager.discardAllSubContexts(context);
			// restore all the subcontext related to the module stack
			if (status.getModuleContext() != null
					&& !status.getModuleContext().isEmpty()) {
				String parentModuleId = null;
				Service service = rtx.getService(serviceId);
				DecoratorService decoratorSerevice = service
						.getAdapter(DecoratorService.class);
				if (decoratorSerevice != null) {
					parentModuleId = decoratorSerevice.getParentModuleId();
				}
				if (parentModuleId != null) {
					if (parentModuleId.equals(status.getModuleContext()
							.getParentModuleId())) {
						String[] moduleContextSteps = StringUtils.split(status
								.getModuleContext().getContextValue("."), '.');
						for (int i = 0; i < moduleContextSteps.length; i++) {
							manager.openSubContext(ScopedId
									.of(moduleContextSteps[i]), null, context);
						}
					}
				}
			}
		}
	}

	/**
	 * Executes the page actions of a link, if existent.
	 * 
	 * @param linkId
	 *            the link id
	 * @param companionLinkId
	 *            the companion link id
	 * @param context
	 *            the context
	 * @param rtx
	 *            the rtx
	 * @throws RTXException
	 *             the RTX exception
	 */
	public static void handlePageActions(String linkId,
			String companionLinkId, WebNavigationContext context,
			RTXManager rtx) throws RTXException {

		// bypass in some case
		if (StringUtils.isEmpty(linkId) || linkId.endsWith(".redirect")
				|| linkId.endsWith("impl")
				|| linkId.endsWith("validation-failed")) {
			// Same bypass suffixes as handleSubContextChanges; an empty link id also does nothing.
			return;
		}

		LinkService linkService = rtx.getLinkService(linkId);
		PageActions pageActions = linkService.getPageActions();

		// Links without page actions leave the multi-page state unchanged.
		if (pageActions != null) {
			WebNavigationStatus status = context.getStatus();
			ModuleContext moduleContext = status.getModuleContext();
			// get page actions and process
			((MultiPageManagerService) rtx.getService(
					"_multiPageManager",
					MultiPageManagerService.class)).executeActions(
					pageActions, moduleContext, context);
		}
	}

	/**
	 * Fixed actions: a single, empty closed-page list, no opened page, no window parameters and no
	 * prepare on close.
	 */
	protected static final PageActions IMPLICIT_PAGE_ACTIONS = new PageActions() {

		public List getClosedPagesLists() {
			return Collections.singletonList(Collections.emptyList());
		}

		public String getOpenedPage() {
			return null;
		}

		public Map getWindowParams() {
			return null;
		}

		public boolean isClosedPagePrepare() {
			return false;
		}

	};

	/**
	 * Executes the implicit actions when navigating to a given page: such
	 * actions include automatic closing all top multi-page shells.
	 * 
	 * @param pageId
	 *            the page identifier
	 * @param moduleContext
	 *            the module context (possibly <code>null</code>)
	 * @param context
	 *            the navigation context
	 * @param rtx
	 *            the RTX instance
	 * @throws RTXException
	 *             if some error occurs
	 */
	public static void handleImplicitPageActions(String pageId,
			ModuleContext moduleContext, WebNavigationContext context,
			RTXManager rtx) throws RTXException {
		// get page actions and process
		MultiPageManagerService multiPageManager = (MultiPageManagerService) rtx
				.getService("_multiPageManager",
						MultiPageManagerService.class);
		// The implicit actions run before every shell is rolled back.
		multiPageManager.executeActions(IMPLICIT_PAGE_ACTIONS, moduleContext,
				context);
		// roll back all the multi-page shells
		multiPageManager.roolbackAllShells(context);
	}
	
	/**
	 * Do a restore for all the sub contexts in the current navigation context.
	 * 
	 * @param context
	 *            the web navigation context
	 * @param rtx
	 *            the rtx
	 * @throws RTXException
	 *             if some rtx error occurs
	 */
	public static void restoreSubContexts(WebNavigationContext context,
			RTXManager rtx) throws RTXException {
		SubContextManagerService manager = (SubContextManagerService) rtx
				.getService("_subContextManager",
						SubContextManagerService.class);
		// The rollback may change the status link id, so it is saved and written back and callers
		// still see the pressed link.
		String linkId = context.getStatus().getLinkId();
		manager.rollbackAllSubContexts(context);
		context.getStatus().setLinkId(linkId);
	}

	/**
	 * Executes the implicit actions to be done when navigating back to a page
	 * due to a validation failure.
	 * 
	 * @param context
	 *            the navigation context
	 * @param rtx
	 *            the RTX instance
	 * @throws RTXException
	 *             if some error occurs
	 */
	public static void handleValidationFailedPageActions(
			NavigationContext context, RTXManager rtx) throws RTXException {
		// get page actions and process
		MultiPageManagerService multiPageManager = (MultiPageManagerService) rtx
				.getService("_multiPageManager",
						MultiPageManagerService.class);
		// Unlike handleImplicitPageActions, shells are not rolled back here.
		multiPageManager.executeActions(IMPLICIT_PAGE_ACTIONS, context
				.getStatus().getModuleContext(), context);
	}

	/**
	 * Handles page actions when the navigation context has completed on a page.
	 * 
	 * @param pageService
	 *            the page service that has to be shown
	 * @param context
	 *            the navigation context
	 * @param rtx
	 *            the RTX instance
	 * @return the page changes associated have been requested by the current
	 *         page actions
	 * @throws RTXException
	 *             if some error occurs
	 */
	public static MultiPageManagerService.MultiPageState handleReachingFinalPage(PageService pageService,
            WebNavigationContext context, RTXManager rtx) throws RTXException {

        ScopedContext requestContext = context.getScopedContext(Scope.REQUEST);
        HttpServletRequest request = (HttpServletRequest) requestContext
                .get("HTTP_SERVLET_REQUEST");

        // Notify to the sub context manager the destination
        SubContextManagerService subContextManager = (SubContextManagerService) rtx
                .getService("_subContextManager",
                        SubContextManagerService.class);
        // The destination is reported to the subcontext manager before the multi-page navigation
        // is completed.
        subContextManager.reachDestination(context);

        NavigationStatus status = context.getStatus();
        ScopedId pageRef = ScopedId.of(pageService.getId(), context.getStatus()
                .getModuleContext());
        // For a master page, navigation completes on the actual target when one is recorded, not
        // on the master itself.
        if (pageService.isMasterPageService() && status.getActualPageTargetRef() != null) {
            pageRef = status.getActualPageTargetRef();
        }
        MultiPageManagerService multiPageManager = (MultiPageManagerService) rtx
                .getService("_multiPageManager",
                        MultiPageManagerService.class);
        MultiPageManagerService.MultiPageState pageChanges = multiPageManager.completeNavigation(pageRef,
                context);

        // Boxed requests have the resulting state wrapped under the "TOP" window.
        if (Requests.isBoxedRequest(context, request, rtx)) {
            pageChanges = multiPageManager.wrapMultiPage(pageChanges, ScopedId.of(WRAPPER_WINDOW_ID));
        }
        return pageChanges;
    }
}
