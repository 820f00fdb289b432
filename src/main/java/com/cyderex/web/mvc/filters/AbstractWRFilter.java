/*
 * Finds the url-pattern this filter is mapped to and derives from it a path prefix that subclasses
 * read. init first looks up the filter's filter-mapping in /WEB-INF/web.xml, falls back to the
 * "url-pattern" init parameter, and then normalises the result. init must run before any getter,
 * since each getter throws IllegalStateException while its field is still unset.
 */
package com.cyderex.web.mvc.filters;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.io.InputStream;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public abstract class AbstractWRFilter implements Filter {

	/**
	 * Created from getClass(), so log output is tagged with the concrete subclass.
	 */
	protected final Log log = LogFactory.getLog(getClass());
	private final boolean requireMappingPrefix;
	private ServletContext servletContext;
	private String filterName;
	private String filterMapping;
	private String filterMappingPrefix;
	
	protected AbstractWRFilter() {
		this(false);
	}
	
	protected AbstractWRFilter(boolean requireMappingPrefix) {
		this.requireMappingPrefix = requireMappingPrefix;
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
		
		servletContext = filterConfig.getServletContext();
		filterName = filterConfig.getFilterName();
		InputStream input = null;
		
		try {
			// Any exception from reading or parsing web.xml goes to the catch block, which uses
			// the init parameter instead.
			input = getServletContext().getResourceAsStream("/WEB-INF/web.xml");
			Document webXml = new SAXReader().read(input);
			// Matching on local-name() finds the elements whether or not web.xml declares a
			// namespace. valueOf then keeps only the first url-pattern of the first matching
			// mapping.
			Element filterMappingElement = (Element) webXml.selectSingleNode("*[local-name()='web-app']/*[local-name()='filter-mapping'][*[local-name()='filter-name'] = '" + filterName + "']");
			if (filterMappingElement != null) {
				filterMapping = filterMappingElement.valueOf("*[local-name()='url-pattern']");
			} else {
				// Fall back to the init parameter when web.xml does not map the filter
				filterMapping = filterConfig.getInitParameter("url-pattern");
			}
		} catch (Exception e) {
			// Fall back to the init parameter when web.xml cannot be read
			filterMapping = filterConfig.getInitParameter("url-pattern");
		} finally {
			// closeQuietly also accepts a null stream, which happens when the resource lookup
			// failed.
			IOUtils.closeQuietly(input);
		}
		
		// Null and empty both become "", so the string calls below never see null.
		filterMapping = StringUtils.defaultIfEmpty(filterMapping, "");
		filterMapping = StringUtils.removeStart(filterMapping, "/");
		if (filterMapping.endsWith("/*")) {
			filterMappingPrefix = StringUtils.removeEnd(filterMapping, "/*");
		} else if (requireMappingPrefix) {
			String message = "Invalid CydeRex filter url-pattern '" + filterMapping + "' for filter '" + filterName + "', the pattern must also match extra path info '/abc.xy/*'.";
			log.error(message);
			throw new ServletException(message);
		} else {
			filterMappingPrefix = "";
		}
	}
	
	public void destroy() {
		servletContext = null;
	}

	protected ServletContext getServletContext() {
		
		// The guard tests filterName, and destroy leaves filterName set. After destroy this
		// therefore returns null instead of throwing.
		if (filterName == null) {
			throw new IllegalStateException();
		}
		
		return servletContext;
	}
	
	protected String getFilterName() {

		if (filterName == null) {
			throw new IllegalStateException();
		}
		
		return filterName;
	}
	
	protected String getFilterMapping() {

		if (filterMapping == null) {
			throw new IllegalStateException();
		}
		
		return filterMapping;
	}
	
	protected String getFilterMappingPrefix() {

		if (filterMappingPrefix == null) {
			throw new IllegalStateException();
		}
		
		// An empty prefix comes back as null, so callers get null for a mapping without a prefix.
		// A null field still means init has not run.
		return StringUtils.defaultIfEmpty(filterMappingPrefix, null);
	}
}
