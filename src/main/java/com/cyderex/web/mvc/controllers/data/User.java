/*
 * Pairs a user bean with its roles; the constructor wraps the roles in an unmodifiable view, so
 * getRoles callers cannot change the list.
 */
package com.cyderex.web.mvc.controllers.data;

import com.cyderex.rtx.model.RoleModel;

import java.util.Collections;
import java.util.List;

public final class User {
	
	private Object bean;
	
	private List<RoleModel> roles;

	public User(Object bean, List<RoleModel> roles) {
		this.bean = bean;
		this.roles = Collections.unmodifiableList(roles);
	}
	
	public Object getBean() {
		return bean;
	}

	public List<RoleModel> getRoles() {
		return roles;
	}

}
