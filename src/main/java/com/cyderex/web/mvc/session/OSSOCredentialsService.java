/*
 * Logs in the user whose distinguished name arrives in the Osso-User-Dn request header, then
 * returns the user and role values found in session scope. A blank header returns null with no
 * login attempt. Otherwise the cn value is extracted and performLogin runs with a null password.
 * Only after that are UserCtxParam and RoleCtxParam read, so the pair reflects whatever that login
 * left in the session.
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

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class OSSOCredentialsService implements CredentialsService {

	private static Log	LOG	= LogFactory.getLog(OSSOCredentialsService.class);

	/**
	 * Gets user credentials. Perform login if credentials are found.
	 * 
	 * @see CredentialsService#getCredentials(NavigationContext,RTXManager)
	 */
	public ImmutablePair<String, String> getCredentials(NavigationContext context, RTXManager rtx) throws PermissionException, RTXException {
		HttpServletRequest request = (HttpServletRequest) context.get("HTTP_SERVLET_REQUEST", Scope.REQUEST);
		String userName =  request.getHeader("Osso-User-Dn");
		if (LOG.isDebugEnabled()) {
			LOG.debug("OSSO User DN = " + userName);
		}
		if (StringUtils.isBlank(userName)) {
			return null;
		}
		// Example: "cn=User1 ,ou=staff" gives "User1 " here and "User1" after the next line. The
		// match on cn= is case-sensitive, and a header without it yields an empty name.
		userName = StringUtils.substringAfter(userName, "cn=");
		userName = StringUtils.substringBefore(userName, ",").trim();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Performing login for userName " + userName);
		}
		rtx.getAuthenticationService().performLogin(userName, null, context);
		String userOid = context.getString("UserCtxParam", Scope.SESSION);
		String groupOid = context.getString("RoleCtxParam", Scope.SESSION);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Retrieved credentials: " + userOid + " : " + groupOid);
		}
		return ImmutablePair.of(userOid, groupOid);
	}

}
