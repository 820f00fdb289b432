package com.cyderex.web.mvc.context;

import com.cyderex.data.validation.ValidationError;
import com.cyderex.rtx.context.DefaultNavigationStatus;
import com.cyderex.rtx.context.NavigationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A web navigation status holds information about the current
 * navigation status for a web request.
 */

public final class WebNavigationStatus extends DefaultNavigationStatus {

	private String requestPath;
	private String lastUrl;
	private String modelId;
	private boolean formPost;
	/**
	 * Both lists are exposed only as unmodifiable views; changes go through addValidationError and
	 * registerOperationChainStep.
	 */
	private List<ValidationError> validationErrors = new ArrayList<ValidationError>();
	private boolean performAutoRedirect = false;
	/**
	 * Navigation is stateful unless switched off; SessionContextProvider then keeps the context in
	 * the HTTP session.
	 */
	private boolean statefulNavigation = true;
	private boolean restoreContext;
	private boolean useAbsoluteUrl;
	private List<String> operationChainHistory = new ArrayList<String>();

	/**
	 * Gets the request path for the current request
	 * 
	 * @return path for the current request
	 */
	public String getRequestPath() {
		return requestPath;
	}

	/**
	 * Set the current model identifier. 
	 * 
	 * @param id model's ID
	 */
	public void setModelId(String id) {
		this.modelId = id;
	}

	/**
	 * Return the current model identifier.
	 * 
	 * @return a string representing the ID of the model
	 */
	public String getModelId() {
		return modelId;
	}

	/**
	 * Set the path of the current request.
	 * 
	 * @param requestPath request to be set
	 */
	public void setRequestPath(String requestPath) {
		// Null, empty and whitespace-only paths are rejected; requestPath stays null until a valid
		// path is set.
		if (StringUtils.isBlank(requestPath))
			throw new IllegalArgumentException("Invalid blank path parameter");
		this.requestPath = requestPath;
	}

	/**
	 * Set whether the request is a posted form.
	 * 
	 * @param flag 	Indicates a posted form
	 */
	public void setFormPost(boolean flag) {
		this.formPost = flag;
	}

	/**
	 * Check if the request is a posted form.
	 * 
	 * @return <code>{@code true}</code> in case of a posted form, <code>{@code false}</code> otherwise
	 */
	public boolean isFormPost() {
		return formPost;
	}

	/**
	 * A list of validation errors
	 * 
	 * @return a list  of ValidationError objects
	 */
	public List<ValidationError> getValidationErrors() {
		// A read-only view, not a copy: errors added later show through it.
		return Collections.unmodifiableList(validationErrors);
	}

	/**
	 * Add a validation error to a web navigation status.
	 * 
	 * @param errors	a new validation error
	 */
	public void addValidationError(ValidationError errors) {
		validationErrors.add(errors);
	}

	/**
	 * Set if the auto redirect is required.
	 * 
	 * @param flag	auto redirect state (TRUE - required, FALSE - not required) 
	 */
	public void setAutoRedirectRequired(boolean flag) {
		this.performAutoRedirect = flag;
	}

	/**
	 * Identify if the auto redirect is required.
	 * 
	 * @return <code>{@code true}</code> in case of a required auto redirect, 
	 * 		   <code>{@code false}</code> otherwise 
	 */
	public boolean isAutoRedirectRequired() {
		return performAutoRedirect;
	}

	/**
	 * Register a new operationChainHistory item.
	 * 
	 * @param operationId identifier of the operation to be registered
	 */
	public void registerOperationChainStep(String operationId) {
		// Null or blank ids are dropped without error.
		if (!StringUtils.isBlank(operationId))
			operationChainHistory.add(operationId);
	}

	/**
	 * Returns the list of operations in the chain (operationChainHistory).
	 * 
	 * @return a list of operations
	 */
	public List<String> getOperationChainHistory() {
		return Collections.unmodifiableList(operationChainHistory);
	}

	/**
	 * Set if this navigation control has been made using a stateful navigation.
	 * 
	 * @param statefulNavigation Boolean - <code>{@code true}</code> in case of a Stateful navigation, 
	 * 							<code>{@code false}</code> otherwise 
	 */
	public void setStatefulNavigation(boolean statefulNavigation) {
		this.statefulNavigation = statefulNavigation;
	}

	/**
	 * Identify if this navigation control has been made using a stateful navigation.
	 * 
	 * @return Boolean - <code>{@code true}</code> in case of a Stateful navigation, <code>{@code false}</code> otherwise 
	 */
	public boolean isStatefulNavigation() {
		return statefulNavigation;
	}

	/**
	 * Set if we should restore the navigation context attached to the sesssion.
	 * 
	 * @param restoreContext new value for the flag that indicates if a context should be restored
	 */
	public void setRestoreContext(boolean restoreContext) {
		this.restoreContext = restoreContext;
	}

	/**
	 * Returns TRUE if we should restore the navigation context attached to the session.
	 * 
	 * @return true in case of a restored navigation context, false otherwise
	 */
	public boolean isRestoreContext() {
		return restoreContext;
	}

	/**
	 * Returns the last requested URL.
	 * 
	 * @return Last requested URL.
	 */
	public String getLastUrl() {
		return this.lastUrl;
	}

	/**
	 * Set the last requested URL.
	 * 
	 * @param lastUrl
	 */
	public void setLastUrl(String lastUrl) {
		this.lastUrl = lastUrl;
	}

	/**
	 * Set if it must be generated an absolute URL 
	 * 
	 * @param useAbsoluteUrl
	 */
	public void setUseAbsoluteUrl(boolean useAbsoluteUrl) {
		this.useAbsoluteUrl = useAbsoluteUrl;
	}

	/**
	 * Get if it must be generated an absolute URL 
	 * 
	 * @return true - it must be generated an absolute URL
	 */
	public boolean useAbsoluteUrl() {
		return this.useAbsoluteUrl;
	}

	/**
	 * Create a working copy of this web navigation status object. 
	 * 
	 * @return a new web navigation status instance
	 */
	@SuppressWarnings("unchecked")
	public WebNavigationStatus createWorkingCopy() {
		// Superclass state is copied through fillStatus first, then the web-specific fields.
		WebNavigationStatus result = new WebNavigationStatus();
		fillStatus(result);

		result.requestPath = requestPath;
		result.lastUrl = lastUrl;
		result.modelId = modelId;
		result.formPost = formPost;
		// The list is always an ArrayList, so cloneIfPossible returns a shallow clone: the copy's
		// list is independent, but the ValidationError objects are shared.
		result.validationErrors = (List<ValidationError>) ObjectUtils.cloneIfPossible(validationErrors);
		result.requestPath = requestPath;
		result.performAutoRedirect = performAutoRedirect;
		result.statefulNavigation = statefulNavigation;
		result.restoreContext = restoreContext;
		result.operationChainHistory = (List<String>) ObjectUtils.cloneIfPossible(operationChainHistory);
		result.useAbsoluteUrl = useAbsoluteUrl;
		return result;
	}

	/**
	 * Fills the given target status with the state of this status.
	 * 
	 * @param target
	 *            The status to be filled.
	 */
	protected void fillStatus(DefaultNavigationStatus target) {
		super.fillStatus(target);
	}

	/**
	 * Set the status of navigation.
	 * 
	 * @param source 	NavigationStatus which is applied to current status.
	 */
	public void set(NavigationStatus source) {
		super.set(source);
	}

}
