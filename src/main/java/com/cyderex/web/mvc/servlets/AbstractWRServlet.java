/*
 * Works out, once at init, the URL prefix a subclass servlet is mapped to, and keeps it in
 * servletMapping with no slashes or wildcard. It also gives subclasses the RTXManager from the
 * servlet context and log helpers that prefix each message with the servlet name in brackets. The
 * prefix comes from the servlet-mapping in /WEB-INF/web.xml whose servlet-name equals this
 * servlet's name. When that mapping is absent, or web.xml cannot be read or parsed, the
 * url-pattern init parameter is used instead.
 */
package com.cyderex.web.mvc.servlets;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXManager;
import com.cyderex.web.mvc.WebConstants;

import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public abstract class AbstractWRServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Uses getClass(), so each subclass logs under its own class.
	 */
	protected final Log log = LogFactory.getLog(getClass());
	protected String servletName;
	protected String servletMapping;

	@Override
	public void init(ServletConfig conf) throws ServletException {
		super.init(conf);
		servletName = getServletConfig().getServletName();
		InputStream input = null;
		try {
			input = getServletContext().getResourceAsStream("/WEB-INF/web.xml");
			Document webXml = new SAXReader().read(input);
			// Matching on local-name() finds the elements whether or not web.xml declares a
			// namespace.
			Element serlvetMappingElement = (Element) webXml.selectSingleNode("*[local-name()='web-app']/*[local-name()='servlet-mapping'][*[local-name()='servlet-name'] = '" + servletName + "']");
			if(serlvetMappingElement != null) {
				servletMapping = serlvetMappingElement.valueOf("*[local-name()='url-pattern']");
			} else {
				/* No mapping in web.xml: use init parameters */
				servletMapping = getInitParameter("url-pattern");
			}
		} catch(Exception e) {
			/* Use init parameters */
			servletMapping = getInitParameter("url-pattern");
		} finally {
			IOUtils.closeQuietly(input);
		}
		servletMapping = StringUtils.defaultIfEmpty(servletMapping, "");
		servletMapping = StringUtils.removeStart(servletMapping, "/");
		if(servletMapping.endsWith("/*")) {
			servletMapping = StringUtils.removeEnd(servletMapping, "/*");
		} else {
			String message = "Invalid CydeRex servlet url-pattern '" + servletMapping + "' for servlet '" + servletName + "', the pattern must also match extra path info '/abc.xy/*'.";
			log.error(message);
			throw new ServletException(message);
		}
	}

	protected RTXManager getRTXManager() {
		return WebConstants.RTX_KEY.get(getServletContext());
	}

	protected void logDebug(String message) {
		if(log.isDebugEnabled()) {
			log.debug('[' + getServletName() + ']' + message);
		}
	}

	protected void logInfo(String message) {
		if(log.isInfoEnabled()) {
			log.info('[' + getServletName() + ']' + message);
		}
	}

	protected void logError(String message, Throwable throwable) {
		if(log.isErrorEnabled()) {
			log.error('[' + getServletName() + ']' + message, throwable);
		}
	}
}
