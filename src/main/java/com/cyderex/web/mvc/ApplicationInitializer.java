/*
 * Starts and stops one web application module for a controller servlet. init reads the model
 * descriptor to decide whether the module is a root or sub-module and whether it runs as an
 * enterprise application. It then builds a RuntimeConfiguration, looks up the application and
 * obtains a runtime manager, and publishes shared objects in the servlet context. It also wires
 * the Spring messageSource and multipartResolver beans and finally signals the application that
 * the module can start. destroy finds that runtime manager through the servlet context, so it acts
 * only if init got as far as storing it.
 */
package com.cyderex.web.mvc;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.ApplicationFactory;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.localization.I18NBundle;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.web.mvc.controllers.ChainHelper;
import com.cyderex.web.mvc.form.DefaultFormBeanFactory;
import com.cyderex.web.mvc.form.FormBeanFactory;
import com.cyderex.web.mvc.resource.WebAppResourceLocator;
import com.cyderex.web.mvc.servlets.ControllerServlet;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.multipart.commons.CommonsFileUploadSupport;
import org.springframework.web.servlet.FrameworkServlet;

/**
 * Initializes and stops the web application module served by a controller servlet.
 */
public final class ApplicationInitializer {
    /** Constructor. */
    private ApplicationInitializer() {
    }

    /**
     * Initialize.
     * @param servlet the servlet
     * @throws ServletException if the operation fails
     */
    public static void init( ControllerServlet servlet ) throws ServletException {
    	
        ServletContext servletContext = servlet.getServletContext();
        // creates the operation chains
        ChainHelper.initOperationChains();
        // The stream is declared outside the try so that the finally block can close it even when
        // parsing fails; closeQuietly accepts a null stream.
        WebAppResourceLocator resLocator = new WebAppResourceLocator( servletContext );
        InputStream input = null;
        boolean rootModule = false;
        boolean enterpriseApplication = false;
        String applicationInstanceProviderClass = null;
        String modelId = null;
        String modelName = null;
        try {
        	input = resLocator.getInputStream( "WEB-INF/descr/_model.descr" );
        	Element rootElement = new SAXReader().read( input ).getRootElement();
            modelId = StringUtils.defaultIfEmpty( rootElement.valueOf( "@id" ), "" );
            // The equals check is exact and case-sensitive, so a missing subModel attribute or a
            // value such as "TRUE" both make this a root module.
            rootModule = !("true").equals( rootElement.valueOf( "@subModel" ) );
            enterpriseApplication = ("true").equals( rootElement.valueOf( "@enterpriseApplication" ) );
            // Only the provider class name is chosen here; ApplicationFactory.lookupApplication
            // resolves it later from this string.
            if ( enterpriseApplication ) {
            	applicationInstanceProviderClass = "com.cyderex.rtx.application.EnterpriseApplicationInstanceProvider";
            }
            else {
            	applicationInstanceProviderClass = "com.cyderex.rtx.application.DefaultApplicationInstanceProvider";
            }
			// For enterprise applications only, prints where the descriptor resolves through the
			// servlet context and through the locator's class loader under three paths, plus the
			// loader and thread identities, to show which loader can see it.
			if ( enterpriseApplication ) {
            	System.out.println( "---- " + modelId + " --------------------------------------------------" );
            	URL url = servletContext.getResource( "/WEB-INF/descr/_model.descr" );
            	System.out.println( "1 Loading _model.descr at " + url );
            	url = resLocator.getClass().getResource( "/WEB-INF/descr/_model.descr" );
            	System.out.println( "2 Loading _model.descr at " + url );
            	url = resLocator.getClass().getResource( "/descr/_model.descr" );
            	System.out.println( "3 Loading _model.descr at " + url );
            	url = resLocator.getClass().getResource( "/_model.descr" );
            	System.out.println( "4 Loading _model.descr at " + url );
            	System.out.println( "ResLocator ClassLoader: " + resLocator.getClass().getClassLoader().hashCode() + "\n" + 
            						resLocator.getClass().getClassLoader() );
            	System.out.println( "Current Thread: " + Thread.currentThread() + "  " + Thread.currentThread().hashCode() );
            	System.out.println( "Current Thread ClassLoader: " + Thread.currentThread().getContextClassLoader().hashCode() );
            	System.out.println( "----------------------------------------------------------------------" );
            }
        } catch ( Exception e) {
            // Any failure to read or parse the descriptor aborts startup before a runtime manager
            // exists.
            throw new ServletException( "Could not compute module base information", e );
        } finally {
            IOUtils.closeQuietly( input );
        }
        // creates the runtime manager
        RTXApplication application = null;
        RTXManager rtx = null;
        try {
            modelName = servletContext.getServletContextName();
            RuntimeConfiguration config = 
            					new RuntimeConfiguration( modelId, modelName, resLocator, servletContext.getRealPath( "/" ) );
            // Both property pairs are loaded and the context class loader is set before
            // configure() runs.
            config.loadProperties( "/conf/AppConfig.properties", "/conf/CydeRex.properties" );
            config.loadProperties( "WEB-INF/conf/RTXConfig.properties", "/CydeRex.properties" );
            config.registerLogConfiguration( "App" );
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            config.setClassLoader( cl );
            config.configure();
            modelName = config.getName();
            application = 
            		ApplicationFactory.lookupApplication( applicationInstanceProviderClass, config );
            // A root module reuses the application's own runtime manager, while a sub-module gets
            // a separate manager built from its own configuration but sharing the same
            // application.
            rtx = 
            		rootModule ? application.getRuntimeManager() : application.createRuntimeManager( config );
            // Stores the servlet context in the runtime's application context so that runtime code
            // can reach it.
            rtx.getApplicationContext().set( "SERVLET_CONTEXT", servletContext );
            if ( enterpriseApplication ) {
            	System.out.println( "Runtime manager created for module " + config );
            }
        } catch ( Exception e ) {
			// Only enterprise applications include the model name and id in the message.
			if ( enterpriseApplication ) {
				System.err.println( "Could not create the runtime manager for module " + modelName + "[" + modelId + "]" );
			}
			else {
				System.err.println( "Could not create the runtime manager" );
			}
			e.printStackTrace();
            throw new ServletException( "Could not create the runtime manager", e );
        }
        // creates and sets those servlet context dependent objects
        try {
        	// Must run after the runtime manager exists, because it reads that manager's
        	// configuration and model service.
        	initServletContext( rtx, servletContext );
            // The attribute name is the FrameworkServlet prefix plus the servlet name. If that
            // Spring context is not registered, wac is null and the next call throws a
            // NullPointerException, which is wrapped below.
            WebApplicationContext wac = (WebApplicationContext) 
            				servletContext.getAttribute( FrameworkServlet.SERVLET_CONTEXT_PREFIX + servlet.getServletName() );
            // Spring's getBean throws if no bean has this name, which makes init fail with "Could
            // not initialize the servlet context".
            Object bean = wac.getBean( "messageSource" );
            if ( bean instanceof I18NBundle ) {
                ((I18NBundle)bean).setRuntimeManager(rtx);
                rtx.getApplicationContext().set("com.cyderex.rtx.localization.BUNDLE",bean);
            }
            bean = wac.getBean( "multipartResolver" );
            if (bean instanceof CommonsFileUploadSupport) {
            	// The limit comes from the application's root runtime manager, not from rtx, so a
            	// sub-module uses the root model's maximum upload file size.
            	long maxUploadSize = 
            		application.getRuntimeManager().getModelService().getApplicationServerModel().getMaxUploadFileSize();
				((CommonsFileUploadSupport)bean).setMaxUploadSize(maxUploadSize);
            }
        } catch ( Exception e ) {
            System.err.println( "Could not initialize the servlet context" );
            e.printStackTrace();
            throw new ServletException( "Could not initialize the servlet context", e );
        }
        // initialize redirection variables
        ChainHelper.initRedirect( rtx );
        // Notifying the application is the last step, after every servlet-context object and
        // Spring bean has been wired.
        application.notifyCanStart( modelId );
    }

    /**
     * Init servlet context
     * @param rtx the runtime manager
     * @param servletContext the servlet context
     * @throws Exception if the operation fails
     */
    private static void initServletContext(RTXManager rtx, ServletContext servletContext) throws Exception {
        Log log = LogFactory.getLog( ApplicationInitializer.class);
        // stores the application and rtx
        ModelService ms = rtx.getApplication().getRuntimeManager().getModelService();
        // destroy later reads RTX_KEY back from the servlet context to find the manager it has to
        // stop.
        WebConstants.RTX_APP_KEY.set(servletContext, rtx.getApplication());
        WebConstants.RTX_KEY.set(servletContext, rtx);
        // initialize the host white-list
        String hostWhitelistString = rtx.getConfiguration().getStringProperty("hostWhitelist");
        Set<String> hostWhitelist = new HashSet<String>();
        if (!StringUtils.isBlank(hostWhitelistString)) {
            // The list is trimmed and split on commas with any surrounding whitespace, so " a.com
            // , b.com " yields {"a.com", "b.com"}. The HashSet drops duplicate entries, and a
            // blank property leaves the set empty.
            hostWhitelist.addAll(Arrays.asList(hostWhitelistString.trim().split("\\s*,\\s*")));
        }
        // A non-blank server name is always added, so the whitelist can hold entries even when the
        // property is unset.
        if (!StringUtils.isBlank(ms.getApplicationServerModel().getServerName())) {
            hostWhitelist.add(ms.getApplicationServerModel().getServerName());
        }
        WebConstants.HOST_WHITELIST_KEY.set(servletContext, hostWhitelist);
        // The flag defaults to false when the property is absent.
        boolean hostAlwaysAllowed = rtx.getConfiguration().getBooleanProperty("hostAlwaysAllowed", false);
        WebConstants.HOST_ALWAYS_ALLOWED_KEY.set(servletContext, hostAlwaysAllowed);
        // creates the url-encoder
        WebConstants.URL_CODEC_KEY.set(servletContext, new URLCodec(ms.getApplicationServerModel().getUrlEncoding()));
        // formbean factory
        FormBeanFactory formBeanFactory = new DefaultFormBeanFactory();
        // One factory instance is registered both in the servlet context and in the runtime
        // application context under the key's name, so both layers share it.
        WebConstants.FORMBEAN_FACTORY.set(servletContext, formBeanFactory);
        rtx.getApplicationContext().set(
        		WebConstants.FORMBEAN_FACTORY.getName(), formBeanFactory);
		// At debug level, dumps the module identity, the three relevant class loaders and every
		// servlet context attribute.
		if (log.isDebugEnabled() ) {
            log.debug("WebModule: " + rtx.getConfiguration().getName() + "[id:" + rtx.getConfiguration().getId() + "]");
            log.debug("RTXApplication ClassLoader: " + rtx.getApplication().getConfiguration().getClassLoader() );
            log.debug("ApplicationInitializer ClassLoader: " + ApplicationInitializer.class.getClassLoader() );
            log.debug("Thread Current ClassLoader: " + Thread.currentThread().getContextClassLoader() );
            log.debug("Servlet Context Attributes");
            @SuppressWarnings("rawtypes")
            Enumeration attributeNames = servletContext.getAttributeNames();
            while ( attributeNames.hasMoreElements() ) {
            	String key = (String)attributeNames.nextElement();
            	
            	log.debug( key + '=' + servletContext.getAttribute( key ) );
            }
        }
    }

    /**
     * Destroy.
     * @param servlet the servlet
     */
    public static void destroy( ControllerServlet servlet ) {
        // gets the rtx to stop
    	String modelName = null;
    	Log log = LogFactory.getLog( ApplicationInitializer.class );
        try {
        	// The value is null if init failed before initServletContext ran; in that case nothing
        	// is stopped.
        	RTXManager rtx = WebConstants.RTX_KEY.get( servlet.getServletContext() );
            if( rtx!=null ) {
                // The same model id is used both to resolve the display name and to notify the
                // application that the module can stop.
                String modelId = rtx.getModelService().getModelId();
                modelName = rtx.getApplication().getModelName( modelId );
                log.warn( "Stopping application module '" + modelName + "'" );
                rtx.getApplication().notifyCanStop( modelId );
            }
        } catch (Exception e) {
        	// Errors are logged rather than rethrown so that servlet shutdown continues; modelName
        	// is still null if the failure happened before it was resolved.
        	log.error( "An error occurred stopping application module '" + modelName + "'", e );
        }
    }
}
