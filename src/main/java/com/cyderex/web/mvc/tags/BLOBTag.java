/*
 * JSP tag that prints a URL for a BLOB resource. Attributes are stored as raw expressions and
 * evaluated in doStartTag into value, defaultValue and escapeXml. A non-null value is written at
 * once. With neither value nor default, the body is buffered and its trimmed text is used in
 * doEndTag. getPath builds the URL with a UriBuilder, carrying over query parameters. It puts the
 * resource-servlet prefix in front of session, signed or servlet-dependent resources, and out
 * escapes the result unless escapeXml is false.
 */
package com.cyderex.web.mvc.tags;

import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.security.DefaultUriSigner;
import com.cyderex.rtx.security.SecurityConfig;
import com.cyderex.rtx.security.Signer;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.QueryStrings;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.taglibs.standard.tag.common.core.NullAttributeException;
import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

/**
 * Tag writing the URL of a BLOB resource.
 */
public class BLOBTag extends BodyTagSupport{

	private static final long serialVersionUID = -2593111726445948107L;

	/**
	 * The value
	 */
	private String _value =null;

	/**
	 * The default value
	 */
	private String _defaultValue =null;
	
	/**
	 * The escapeXml expression
	 */
	private String _escapeXml = null;
	
	/**
	 * Creates a default instance.
	 */
	public BLOBTag() {
		_value = _defaultValue = null;
		value = defaultValue = null;
		escapeXml = true;
		needBody = false;
	}

	/**
	 * Set the value
	 * @param value new value of the resource
	 */
	public void setValue(String value){
		_value = value;
	}
	
	/**
	 * Set the defaultValue
	 * @param defaultValue new default value of the resource
	 */
	public void setDefault(String defaultValue){
		_defaultValue = defaultValue;
	}
	
	/**
	 * Set escapeXml
	 * @param escapeXml new value
	 */
	public void setEscapeXml(String escapeXml){
		_escapeXml = escapeXml;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void release() {
		// Returns the handler to the same state the constructor sets up, so a reused instance
		// carries no attribute values from its previous use.
		super.release();
		_escapeXml = null;
		_value = _defaultValue = null;
		value = defaultValue = null;
		escapeXml = true;
		needBody = false;
	}

	/**
	 * Evaluates expressions
	 */
	private void evaluateExpressions() throws JspException {
		try{
			// evalNotNull signals a null result with NullAttributeException, which is mapped to
			// null here. The value is typed Object and later used through toString.
			value=ExpressionUtil.evalNotNull("out", "value", _value, Object.class, this, pageContext);
		}catch (NullAttributeException e){
			value = null;
		}
		try{
			defaultValue=(String)ExpressionUtil.evalNotNull("out", "default",  _defaultValue, String.class, this, pageContext);
		}catch (NullAttributeException e){
			defaultValue = null;
		}
		// Escaping is the default, so a missing or null escapeXml expression leaves it on.
		escapeXml = true;
		try{
			Boolean escape=(Boolean)ExpressionUtil.evalNotNull("out", "escapeXml", _escapeXml, Boolean.class, this, pageContext);
			if (escape!=null)
				escapeXml = escape.booleanValue();
		}catch (NullAttributeException e){
			escapeXml = true;
		}

	}

	/**
	 *  resource real value
	 */
	protected Object  value  =null;

	/**
	 *  resource default value
	 */
	protected String defaultValue  =null;

	/**
	 *  escapeXML
	 */
	protected boolean  escapeXml  =true;

	/**
	 *  needBody
	 */
	private boolean needBody = false;

	/**
	 * Called on start tag of the jsp page.
	 *
	 * @return
	 *      EVAL_BODY_BUFFERED if neither value nor default value is set
	 *      SKIP_BODY          otherwise
	 * @throws JspException Thrown when writing the String failed
	 */
	public int doStartTag() throws JspException{
		// Must run first, because every branch below reads the evaluated fields rather than the
		// raw attribute strings.
		evaluateExpressions();

		ServletContext sc = pageContext.getServletContext();
		// Example: a resource servlet path of /res gives the prefix /res/, which is prepended to
		// the path only in the branches of getPath that need the servlet.
		String prefix = WebConstants.RESOURCE_SERVLET_PATH_KEY.get(sc) + "/";
		// Reset on each start so doEndTag only uses the body when this call chose to buffer it.
		needBody = false;
		String path;
		try {
			if (value!=null) {
				path = getPath(prefix, value.toString());				  
				out(super.pageContext, path);
				return SKIP_BODY;
			} else if (defaultValue == null) {
				needBody = true;
				return EVAL_BODY_BUFFERED;
			} else {
				path = getPath(prefix, defaultValue.toString());				
				out(super.pageContext, path);
				return SKIP_BODY;
			}			
		} catch (Exception ex){
			// Any failure, including the WebException from getPath or an IOException from writing,
			// reaches the page as a JspException.
			throw new JspException(ex.getMessage(),ex);
		}
	}

	/**
	 * Called on end tag of the jsp page.
	 *
	 * @return
	 *      EVAL_PAGE
	 * @throws JspException Thrown when writing the String failed
	 */
	public int doEndTag() throws JspException{
		try {
			// The start tag already printed the URL, or had nothing to buffer.
			if (!needBody)
				return Tag.EVAL_PAGE;

			// Whitespace around the body text is trimmed before it is treated as a resource path.
			if ((bodyContent!=null) && (bodyContent.getString()!=null)){
			  	ServletContext sc = pageContext.getServletContext();
				String prefix = WebConstants.RESOURCE_SERVLET_PATH_KEY.get(sc) + "/";
				String path = getPath(prefix, bodyContent.getString().trim());					
				out(super.pageContext, path);
			}
			return Tag.EVAL_PAGE;
		} 
		catch (Exception ex){
			throw new JspException(ex.getMessage(),ex);
		}
	}

	/**
	 * A blank resource is returned unchanged without building a URL.
	 */
	private String getPath(String prefix, String resource) throws WebException {
		try {
			if (StringUtils.isBlank(resource)) {
				return resource;
			}
			ServletContext servletContext = pageContext.getServletContext();
			RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);
			ServletRequest request = pageContext.getRequest();
			URLCodec urlCodec = WebConstants.URL_CODEC_KEY.get(servletContext);
			UriBuilder uriBuilder = UriBuilderFactory.newUriBuilder(
					(HttpServletRequest)request,
					Requests.isSecure(request),
					rtx);
			setContextPath(uriBuilder, rtx);
			// Example: "img/a.png?x=1" gives the path "img/a.png" and the parameter x=1. Without a
			// question mark the whole string is the path and no parameters are added.
			String path = StringUtils.substringBeforeLast(resource, "?");
			uriBuilder.addParameters(QueryStrings.extractQueryParameters(
					StringUtils.substringAfterLast(resource, "?"),
					urlCodec));
			// Session-held files and blobs are always served through the prefix and are never
			// signed.
			if (isSessionResource(path)) {
				return uriBuilder.setPath(prefix + path).build();
			}
			SecurityConfig securityConfig = rtx.getModelService().getBLOBSecurityConfig();
			Signer signer = Requests.getSigner(
					(HttpServletRequest)pageContext.getRequest(),
					securityConfig);
			// When the request yields a signer for the BLOB security configuration, the built URL
			// is signed and routed through the prefix.
			if (signer != null) {
				uriBuilder.setSigner(new DefaultUriSigner(signer, true, 1));
				return uriBuilder.setPath(prefix + path).build();
			}
			// The full resource, query included, is checked here, so any query string forces the
			// prefix.
			if (isResourceServletRequired(resource, servletContext)) {
				return uriBuilder.setPath(prefix + path).build();
			}
			// Otherwise the path is emitted without the prefix, pointing at the resource directly.
			return uriBuilder.setPath(path).build();
		} catch (Exception e) {
			throw new WebException("Error building BLOB URL", e);
		}
	}

	/**
	 * Only sub-models change the URL. Example: application "shop" with model name "eu" gives the
	 * context path /shop/eu/ and makes the URL host-absolute.
	 */
	private void setContextPath(UriBuilder uriBuilder, RTXManager rtx) throws Exception {
		ModelService ms = rtx.getModelService();
		if (ms.isSubModel()) {
			RTXApplication application = rtx.getApplication();
			uriBuilder.setContextPath(
					"/" +
					application.getName() +
					"/" +
					application.getModelName(ms.getModelId()) +
					"/");
			uriBuilder.setHostAbsolute(true);
		}
	}

	/**
	 * True only when a session attribute under the path's name is a File or a Blob. A missing
	 * attribute gives false.
	 */
	private boolean isSessionResource(String path) {
	    Object sessionObj = pageContext.getAttribute(path, PageContext.SESSION_SCOPE);
	    if (sessionObj instanceof File || sessionObj instanceof Blob) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Decides whether the resource servlet must serve the resource. A question mark after the
	 * first character, or the uploadDirectoryIsAbsolute property, means yes. Otherwise it is yes
	 * only when the canonical work directory lies outside the application's real directory, so
	 * /srv/app/work under /srv/app gives false. Any exception, such as a null real path, falls
	 * back to true.
	 */
	private boolean isResourceServletRequired(String resource, ServletContext servletContext) {
		try {
			if (StringUtils.isBlank(resource)) {
				return false;
			}
			if (resource.indexOf('?') > 0) {
				return true;
			}
			RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);
			if (rtx.getConfiguration().getBooleanProperty("uploadDirectoryIsAbsolute")) {
				return true;
			}
			String workDir = new File(rtx.getConfiguration().getWorkDirectory()).getCanonicalPath();
			String appDir = new File(servletContext.getRealPath("/")).getCanonicalPath();
			return !workDir.startsWith(appDir);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * With escaping on, characters such as & are encoded, so "a?x=1&y=2" prints as
	 * "a?x=1&amp;y=2".
	 */
	public void out(PageContext pageContext, String text) throws IOException {
		JspWriter w = pageContext.getOut();
		if (!escapeXml) {
			w.print(text);
		}else{
			w.print(StringEscapeUtils.escapeXml(text));
		}			
	}

}
