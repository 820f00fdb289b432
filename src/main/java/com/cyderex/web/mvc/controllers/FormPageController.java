/*
 * Handles page form submissions mapped to "*.form.do". It reads the navigation status from the
 * request, checks that a button link was pressed, and validates a validating form bean against a
 * temporary request context. If validation fails, the page is shown again through the page
 * controller under the link "validation-failed". Otherwise it resolves the pressed link's info and
 * copies the form parameters for that link. When the target is an operation, it also copies them
 * for the operation's secondary incoming links whose source is this page or its master page, then
 * routes to the target page or operation. Spring obtains the bean through locatePageFormBean
 * before execute runs, because both use the model name "command".
 */
package com.cyderex.web.mvc.controllers;

import com.cyderex.data.validation.ValidationError;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.ScopedContextWrapper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.links.LinkInfo;
import com.cyderex.rtx.links.LinkInfoProvider;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.validation.ValidatingFormBean;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.form.FormHelper;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.validation.ErrorMessage;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class FormPageController extends AbstractPageBasedController {

	/**
	 * Used only to render the current page again after a validation failure.
	 */
	@Autowired
	PageController pageController;

	@RequestMapping("*.form.do")
	public Object execute(@ModelAttribute("command") FormBean formBean,
			BindingResult result, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		WebNavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY
				.get(request);
		// Reads the status from the same navigation context fetched just above.
		WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY
				.get(request).getStatus();
		String pageId = status.getLogicPath();
		logDebug("================== Entering Page Form - PageID: "
				+ pageId + " ==================");
		// get the link identifier
		if (StringUtils.isBlank(status.getLinkId())) {
			// A blank link id means no "button:<linkId>" value reached the status, so no target
			// can be resolved.
			throw new WebException(
					"Unrecognized pressed button, the request parameter/attribute named 'button:<linkId>' is missing");
		}

		restoreHiddenContext(formBean, context);
		// locate the corresponding page service
		RTXManager rtx = getRTXManager();
		PageService pageService = rtx
				.getPageService(status.getLogicPath());
		// get module context
		ModuleContext moduleContext = status.getModuleContext();

		// validates the input

		if (formBean instanceof ValidatingFormBean) {
			List<ValidationError> validationErrors = null;
			ScopedContext requestContext = context.getRequestContext();
			// The snapshot is taken before request values are merged in; the finally block
			// restores it, so merged request values never remain in the form context, even if
			// validate throws.
			ScopedContext workingCopy = formBean.getFormContext()
					.createWorkingCopy();
			try {
				formBean.getFormContext().setAll(requestContext);
				// While validating, the REQUEST scope is served by the form context, so validators
				// see the form values overlaid with the request values.
				context.registerScopedContext(new ScopedContextWrapper(formBean
						.getFormContext(), Scope.REQUEST));
				validationErrors = ((ValidatingFormBean) formBean).validate(
						context, rtx);
			} finally {
				formBean.getFormContext().restore(workingCopy);
				// Puts the real request context back so later REQUEST lookups no longer hit the
				// form context.
				context.registerScopedContext(requestContext);
			}
			// A null or empty list both mean the input is valid.
			if (validationErrors != null && !validationErrors.isEmpty()) {
				// restore last valid context stored in subcontext manager
				restoreLastContext(formBean, context);
				// register validation error(s) in the binding result
				for (ValidationError validationError : validationErrors) {
					String errorKey = (String) validationError
							.get("ERROR_KEY");
					// Each error is bound to the "command" object, with the error's "ERROR_KEY"
					// entry as its code.
					result.addError(new ErrorMessage("command", errorKey,
							validationError, request, rtx));
				}
				// The pressed link id is saved in request scope before the status link id is
				// overwritten below.
				context.set("com.cyderex.rtx.VALIDATED_LINK_ID_KEY", status
						.getLinkId(), Scope.REQUEST);
				status.setRestoreContext(true);
				status.setLinkId("validation-failed");
				return pageController.execute(request, response);
			}
		}

		// access the link information
		Service service = rtx.getService(status.getLinkId());
		LinkInfo linkInfo = null;
		// Only a LinkInfoProvider yields link info; any other service, including null, falls
		// through to the exception below.
		if (service instanceof LinkInfoProvider) {
			linkInfo = ((LinkInfoProvider) service).getLinkInfo(pageService,
					moduleContext);
		}
		if (linkInfo == null) {
			throw new WebException(
					"Unable to retrieve the RTXLinkInfo for the link '"
							+ status.getLinkId() + "'");
		}

		// retrieves the link parameters and submit the link
		FormHelper formHelper = new FormHelper(formBean, context, rtx);

		// Parameters for the pressed link are propagated before those of any secondary links.
		formHelper.propagateFormParameters(linkInfo, status.getLinkId());

		// get the link's target service
		String targetId = linkInfo.getTargetId();
		logDebug("Link's target identifier: " + targetId);
		Service targetService = rtx.getService(targetId);

		// if the service is an augmented operation -> consider the secondary
		// incoming links
		if (targetService instanceof OperationService) {

			// locate the master page service.
			PageService mpService = pageService
					.getMasterPageService(moduleContext);
			// With no master page, mPageId is null and the check below can only match pageId.
			String mPageId = (mpService != null) ? mpService.getId() : null;

			List<String> secondaryLinkIds = targetService
					.getAdapter(OperationDecoratorService.class)
					.getSecondaryIncomingLinkIds();

			logDebug("Secondary links' identifiers: " + secondaryLinkIds);

			for (String secondaryLinkId : secondaryLinkIds) {
				LinkInfo secondaryLinkInfo = rtx.getLinkService(secondaryLinkId).getLinkInfo();
				String linkSourcePage = secondaryLinkInfo.getSourcePage();
				// For example, with pageId "p1", a secondary link whose source page is "p1" has
				// its parameters propagated, while one from "p2" is skipped.
				if (linkSourcePage != null
						&& (linkSourcePage.equals(pageId)
								|| linkSourcePage.equals(mPageId))) {
					// propagate params associated with the source link
					formHelper.propagateFormParameters(secondaryLinkInfo,
							secondaryLinkId);
				}
			}
		}
		// companion link: the actual link id is taken from the 'link' parameter
		if (!StringUtils.isEmpty(Requests.getRequestAttributeOrParameter(
				request, "cmplink"))) {
			// When a companion link is flagged, the "link" parameter replaces the status link id,
			// but only if it is non-empty.
			String actualLinkId = request
					.getParameter("link");
			if (!StringUtils.isEmpty(actualLinkId)) {
				status.setLinkId(actualLinkId);
			}
		}

		logDebug("================== Leaving Page Form  ==================");
		// The logic path is switched to the target for every target type, even one that returns
		// null below.
		status.setLogicPath(targetService.getId());
		if (targetService instanceof PageService) {
			// Page targets are reached by redirect; operation targets are routed directly.
			status.setAutoRedirectRequired(true);			
			return Route.toPage(targetService.getId()).build();

		} else if (targetService instanceof OperationService) {
			return Route.toOperation(targetService.getId()).build();
		}
		return null;
	}

	@ModelAttribute("command")
	public FormBean locatePageFormBean(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Delegates to the inherited overload, passing the request's navigation context.
		return locatePageFormBean(WebConstants.NAVIGATION_CONTEXT_KEY
				.get(request));
	}

}
