/*
 * Logs the container-authenticated user into the runtime. It takes the servlet request from the
 * navigation context's request scope and reads its user principal. The name is cut to the part
 * after the last backslash and, if that is not blank, passed to performLogin with an empty
 * password. The method always returns null, so its only effect is that login on the context.
 */
package com.cyderex.web.mvc.session;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.security.CredentialsService;
import com.cyderex.rtx.security.PermissionException;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Simple {@link com.cyderex.rtx.security.CredentialsService} implementation
 * for SSO using LDAP.
 */
public class LDAPCredentialsService implements CredentialsService{

	private static Log log = LogFactory.getLog(LDAPCredentialsService.class);
	
	/**
	 * {@inheritDoc}
	 */
	public ImmutablePair<String, String> getCredentials(NavigationContext context, RTXManager rtx) throws PermissionException, RTXException {
		HttpServletRequest request = (HttpServletRequest)context.get("HTTP_SERVLET_REQUEST", Scope.REQUEST);
		Principal principal =  request.getUserPrincipal();
		if (principal!=null){
			String userName = principal.getName();
			// Keep only the last token of the principal name
			userName = StringUtils.split(userName, "\\")[StringUtils.split(userName, "\\").length - 1];
			if (StringUtils.isNotBlank(userName)){
				log.debug("Performing login for userName "+ userName);
				rtx.getAuthenticationService().performLogin(userName, "", context);
			}
		}else{
			log.debug("No user in request header!");			
		}	
		// Null comes back even after a login, so callers get no credential pair from this service.
		return null;
	}

}
