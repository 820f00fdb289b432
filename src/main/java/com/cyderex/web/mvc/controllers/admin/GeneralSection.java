/*
 * Fills the "general" section map with host, address, port and context path, the user count and
 * the current model's statistics. It also adds component and page totals summed over every model
 * of the application. When redirect mode is on, it writes an activation request code to a
 * temporary file and keeps that file in the session. Any Throwable is logged and stored under
 * "exception", so the console page still renders.
 */
package com.cyderex.web.mvc.controllers.admin;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.controllers.ChainHelper;
import com.cyderex.web.mvc.exceptions.WebException;

import java.io.File;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Administration section with general information and available actions.
 * 
 */
class GeneralSection extends AdminSection {

	/**
	 * Constructor.
	 * 
	 * @param context current context
	 * @param rtx RTX manager
	 * @throws WebException
	 * @throws RTXException
	 */
	protected GeneralSection(WebNavigationContext context, RTXManager rtx) throws WebException, RTXException {
		// The id "general" is the request attribute name under which the section map is stored.
		super("general", context, rtx);
	}

	@Override
	protected void computeContents(AdminFormBean bean, Map<String, Object> sectionBean) {
		try {
			HttpServletRequest request = (HttpServletRequest) context.get("HTTP_SERVLET_REQUEST", Scope.REQUEST);
			ModelService ms = (ModelService) rtx.getService("_model");
			//general
			sectionBean.put("hostName", InetAddress.getLocalHost().getHostName());
			sectionBean.put("ip", InetAddress.getLocalHost().getHostAddress());
			sectionBean.put("port", Integer.toString(request.getServerPort()));
			sectionBean.put("path", request.getContextPath());
			sectionBean.put("users", Integer.toString(ms.getUserCount()));
			// These statistics may include "components" and "pages", but the totals put further
			// down replace those keys with sums over all models.
			sectionBean.putAll(ms.getStatistics());
			
			// count global components and pages (all models)
			int components = 0;
			int pages = 0;
			RTXApplication application = rtx.getApplication();
			for(Iterator<?> it = application.getModelIds().iterator(); it.hasNext();) {
				RTXManager runtimeManager = application.getRuntimeManager((String) it.next());
				Map<String, String> statistics = runtimeManager.getModelService().getStatistics();
				// A missing or non-numeric statistic counts as 0, so one model without counts does
				// not spoil the totals.
				components += NumberUtils.toInt(BeanHelper.asString(statistics.get("components")),0);
				pages += NumberUtils.toInt(BeanHelper.asString(statistics.get("pages")),0);
			}
			sectionBean.put("components", Integer.toString(components));
			sectionBean.put("pages", Integer.toString(pages));

			//activation
			boolean redirectMode = ChainHelper.isRedirectModeEnabled(request);
			sectionBean.put("showActivationLink", redirectMode);
			
			if(redirectMode) {
				// The file is removed only when the JVM exits; until then the session attribute
				// refers to it.
				File tempFile = File.createTempFile("redirect","mode");
				tempFile.deleteOnExit();
				FileUtils.write(tempFile, ChainHelper.getActivationRequestCode(request));
				request.getSession().setAttribute("activation-request.cyderex", tempFile);
			}
		} catch (Throwable t) {
			logError("Unable to compute the application general details", t);
			sectionBean.put("exception", t);
		}
	}
}
