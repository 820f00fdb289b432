package com.cyderex.web.mvc.controllers.admin;

import com.cyderex.web.mvc.form.LoginFormBean;

/**
 * Model JavaBean for the administration login page.
 *
 */
public class AdminFormBean extends LoginFormBean {

	/**
	 * Fixed serial id, since AdministrationController keeps this bean in session scope.
	 */
	private static final long serialVersionUID = 4427417894502688351L;
	
	/**
	 * The names of the added modules.
	 */
	private String[] addedModules;
	
	/**
	 * The names of the deleted modules.
	 */
	private String[] deletedModules;
	
	/**
	 * @return the addedModules
	 */
	public String[] getAddedModules() {
		// Arrays are returned and stored as given, without copying, so callers share them with the
		// bean.
		return addedModules;
	}
	/**
	 * @param addedModules the addedModules to set
	 */
	public void setAddedModules(String[] addedModules) {
		this.addedModules = addedModules;
	}
	/**
	 * @return the deletedModules
	 */
	public String[] getDeletedModules() {
		return deletedModules;
	}
	/**
	 * @param deletedModules the deletedModules to set
	 */
	public void setDeletedModules(String[] deletedModules) {
		this.deletedModules = deletedModules;
	}
}
