package com.cyderex.web.mvc;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.context.NavigationContextKey;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.security.Signer;
import com.cyderex.web.mvc.context.HttpSessionKey;
import com.cyderex.web.mvc.context.NavigationContextInit;
import com.cyderex.web.mvc.context.PageContextKey;
import com.cyderex.web.mvc.context.ServletContextKey;
import com.cyderex.web.mvc.context.ServletRequestKey;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.form.FormBeanFactory;
import com.cyderex.web.mvc.uri.FastURLEncoder;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.net.URLCodec;

/**
 * Constants and context keys shared by the web layer.
 */
public final class WebConstants {
    /** Null token digest. */
    public static final String DIGEST_NULL_VALUE = "_";
    /** Digest parameter name. */
    public static final String DIGEST_PARAM_NAME = "CRC";
    /** Form bean suffix. */
    public static final String FORM_BEAN_SUFFIX = "FormBean";
    /** Selective refresh suffix. */
    public static final String SELECTIVE_REFRESH_SUFFIX = "_sr";
    /** Multi-window sessions key. */
    public static final String MULTI_SESSIONS =
            "com.cyderex.web.mvc.MULTI_SESSIONS"; //$NON-NLS-1$
    /** Multi-window sessions timestamp key. */
    public static final String MULTI_SESSIONS_LAST_MODIFIED =
            "com.cyderex.web.mvc.MULTI_SESSIONS_LAST_MODIFIED"; //$NON-NLS-1$
    /** Page content URL key. */
    public static final String PAGE_CONTENT_URL_KEY =
        "com.cyderex.web.mvc.PAGE_CONTENT_URL_KEY"; //$NON-NLS-1$
    /** Page content path key. */
    public static final String PAGE_CONTENT_JSP_KEY =
        "com.cyderex.web.mvc.PAGE_CONTENT_JSP_KEY"; //$NON-NLS-1$
    /** Multi-page session state key. */
    public static final String MULTI_PAGE_STATE =
            "com.cyderex.web.mvc.MULTI_PAGE_STATE"; //$NON-NLS-1$
	/**
	 * Formbean model key.
	 */
	public static final String FORM_BEAN_MODEL_KEY = "command";
	/**
	 * Callback cookie parameter name.
	 */
	public static final String CALLBACK_COOKIE_PARAM_NAME = "cbck";
    /** Request path variable. */
    public static final String REQUEST_PATH_LOG_VARIABLE = "REQUEST_PATH";
    /** Session context locale key. */
    public static final NavigationContextKey<Locale> LOCALE_KEY = 
            new NavigationContextKey<Locale>("com.cyderex.web.mvc.LOCALE", 
                    Locale.class, Scope.SESSION);
    /** Page context page id key. */
    public static final PageContextKey<String> PAGE_ID_KEY =
            new PageContextKey<String>("com.cyderex.web.mvc.PAGE_ID",
                    String.class);
    /** The Fast URL Encoder key. */
    public static final PageContextKey<FastURLEncoder> FAST_URL_ENCODER_KEY = 
    		new PageContextKey<FastURLEncoder>("com.cyderex.web.mvc.FAST_URL_ENCODER", FastURLEncoder.class);
    /** Locale key in PageContext. */
    public static final PageContextKey<Locale> PAGE_LOCALE_KEY = 
            new PageContextKey<Locale>("com.cyderex.web.mvc.LOCALE", 
                    Locale.class);
    /** Signer in PageContext. */
    public static final PageContextKey<Signer> SIGNER_KEY = 
            new PageContextKey<Signer>("com.cyderex.web.mvc.SIGNER_KEY", 
                    Signer.class);
    /** Servlet context runtime manager key. */
    public static final ServletContextKey<RTXManager> RTX_KEY = 
            new ServletContextKey<RTXManager>("com.cyderex.web.mvc.RTX", 
                    RTXManager.class);
    /** Servlet context runtime application key. */
    public static final ServletContextKey<RTXApplication> RTX_APP_KEY =
            new ServletContextKey<RTXApplication>(
                    "com.cyderex.web.mvc.APPLICATION", RTXApplication.class);
    /** Servlet context URL encoder key. */
    public static final ServletContextKey<URLCodec> URL_CODEC_KEY = 
            new ServletContextKey<URLCodec>("com.cyderex.web.mvc.URL_CODEC",
                    URLCodec.class);
    /** Servlet context host white list key. */
    public static final ServletContextKey<Set<String>> HOST_WHITELIST_KEY = 
    		new ServletContextKey<Set<String>>("com.cyderex.web.mvc.HOST_WHITELIST_KEY",
    													(Class<Set<String>>) (Class<?>) Set.class);
    /** Servlet context host always allowed to be matched with white list key. */
    public static final ServletContextKey<Boolean> HOST_ALWAYS_ALLOWED_KEY = 
    		new ServletContextKey<Boolean>("com.cyderex.web.mvc.HOST_ALWAYS_ALLOWED_KEY",
    													Boolean.class);
    /** Servlet context formbean factory. */
    public static final ServletContextKey<FormBeanFactory> FORMBEAN_FACTORY
        = new ServletContextKey<FormBeanFactory>(
          "com.cyderex.web.mvc.FORMBEAN_FACTORY", FormBeanFactory.class);
    /** Servlet context resource servlet path key. */
    public static final ServletContextKey<String>
            RESOURCE_SERVLET_PATH_KEY =
                    new ServletContextKey<String>(
                            "com.cyderex.web.mvc.RESOURCE_SERVLET_PATH",
                            String.class);
    /** Navigation context key. */
    public static final ServletRequestKey<WebNavigationContext>
            NAVIGATION_CONTEXT_KEY =
                    new ServletRequestKey<WebNavigationContext>(
                            "com.cyderex.web.mvc.NAVIGATION_CONTEXT",
                            WebNavigationContext.class);
    /** Exception key. */
    public static final ServletRequestKey<Throwable> EXCEPTION_KEY =
            new ServletRequestKey<Throwable>(
                    "org.cyderex.web.mvc.EXCEPTION", Throwable.class);
    /** Navigation context init key. */
    public static final ServletRequestKey<NavigationContextInit>
            NAVIGATION_CONTEXT_INIT =
                    new ServletRequestKey<NavigationContextInit>(
                            "org.cyderex.web.mvc.NAVIGATION_CONTEXT_INIT",
                            NavigationContextInit.class);
    /** Included request key. */
    public static final ServletRequestKey<Boolean> INCLUDED_REQUEST =
            new ServletRequestKey<Boolean>(
                    "org.cyderex.web.mvc.INCLUDED_REQUEST", Boolean.class);
    /** Session context key. */
    public static final HttpSessionKey<SessionContext>
            SESSION_CONTEXT_KEY =
                    new HttpSessionKey<SessionContext>(
                            "com.cyderex.web.mvc.SESSION_CONTEXT",
                            SessionContext.class);
}
