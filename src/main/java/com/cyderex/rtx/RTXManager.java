package com.cyderex.rtx;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.events.EventHandler;
import com.cyderex.rtx.links.LinkService;
import com.cyderex.rtx.localization.LocalizationService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.security.AccessService;
import com.cyderex.rtx.security.AuthenticationService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The runtime manager of one model: it creates the model's services from their descriptors
 * (WEB-INF/descr/&lt;id&gt;.descr, whose root element names the service class in its
 * <code>class</code> attribute), and the built-in services, and keeps them.
 */
public class RTXManager {
    /**
     * Built-in service ids and class names. A class is loaded only when the model has no
     * descriptor for the id and the caller gives no class of its own. The map is filled once in
     * the static block and only read afterwards.
     */
    private static final Log LOG = LogFactory.getLog(RTXManager.class);
    private static final String DESCR_PATH = "WEB-INF/descr/";
    private static final Map<String, String> BUILT_IN_SERVICES = new HashMap<String, String>();

    static {
        BUILT_IN_SERVICES.put("_access", "com.cyderex.rtx.security.AccessService");
        BUILT_IN_SERVICES.put("_authentication", "com.cyderex.rtx.security.AuthenticationService");
        BUILT_IN_SERVICES.put("_monitor", "com.cyderex.rtx.core.MonitorService");
        BUILT_IN_SERVICES.put("_job.manager", "com.cyderex.rtx.jobs.JobManagerService");
        BUILT_IN_SERVICES.put("_layout", "com.cyderex.rtx.page.LayoutService");
        BUILT_IN_SERVICES.put("_subContextManager", "com.cyderex.rtx.core.SubContextManagerService");
        BUILT_IN_SERVICES.put("_localization", "com.cyderex.rtx.localization.LocalizationService");
        BUILT_IN_SERVICES.put("_multiPageManager", "com.cyderex.rtx.page.MultiPageManagerService");
        BUILT_IN_SERVICES.put("_ws", "com.cyderex.rtx.ws.WSService");
    }

    private final RTXApplication application;
    private final RuntimeConfiguration configuration;
    private final ModelService modelService;
    private final ScopedContext applicationContext = new ScopedContext(Scope.APPLICATION);
    /**
     * Reads in the fast path of getService take no lock. Every write happens while holding the
     * lock on this map.
     */
    private final Map<String, Service> services = new ConcurrentHashMap<String, Service>();
    private final long startTimeMillis = System.currentTimeMillis();

    /**
     * Creates the runtime manager of a model, reading its model descriptor.
     * @param application the application
     * @param configuration the configuration
     * @throws RTXException if the model cannot be read
     */
    public RTXManager(RTXApplication application, RuntimeConfiguration configuration) throws RTXException {
        this.application = application;
        this.configuration = configuration;
        // Without a model descriptor the manager cannot exist, so modelService is never null once
        // construction ends.
        Element descr = readDescriptor("_model");
        if (descr == null) {
            throw new RTXException("Missing model descriptor " + DESCR_PATH + "_model.descr");
        }
        this.modelService = new ModelService("_model", this, descr);
        // Registered under "_model" so that getService("_model") returns this instance instead of
        // creating a second one.
        services.put("_model", modelService);
    }

    public RTXApplication getApplication() {
        return application;
    }

    public RuntimeConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Returns the model service.
     * @return the model service
     * @throws RTXException if the model is not available
     */
    public ModelService getModelService() throws RTXException {
        return modelService;
    }

    /**
     * Returns the application scoped context of the module.
     * @return the application context
     */
    public ScopedContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Returns the time the runtime manager started.
     * @return the start time in milliseconds
     */
    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    /**
     * Opens a resource of the module.
     * @param path the path relative to the module root
     * @return the stream, or null when missing
     * @throws IOException if the resource cannot be opened
     */
    public InputStream getResourceStream(String path) throws IOException {
        return configuration.getResourceLocator().getInputStream(path);
    }

    /**
     * Opens a resource of a folder of the module.
     * @param folder the folder, relative to the module root
     * @param relativePath the path relative to the folder, already normalized
     * @return the stream, or null when missing
     * @throws IOException if the resource cannot be opened
     */
    public InputStream getAppResource(String folder, String relativePath) throws IOException {
        return getResourceStream(folder + "/" + relativePath);
    }

    /**
     * Tells whether a model element has a service, or the id is of a built-in service.
     * @param id the service id
     * @return true if the service exists
     */
    public boolean serviceExists(String id) {
        // Null, empty or ids with characters other than word characters, dots and hyphens are
        // rejected. The id therefore cannot add a slash to the descriptor path built below.
        if (id == null || !id.matches("[\\w.\\-]+")) {
            return false;
        }
        // Known and built-in ids answer without a resource lookup. A built-in id counts as
        // existing even without a descriptor.
        if (services.containsKey(id) || BUILT_IN_SERVICES.containsKey(id)) {
            return true;
        }
        // Existence is probed by opening the descriptor and closing it at once. closeQuietly
        // accepts the null of a missing one.
        InputStream input = configuration.getResourceLocator().getInputStream(DESCR_PATH + id + ".descr");
        IOUtils.closeQuietly(input);
        return input != null;
    }

    /**
     * Returns the service of a model element.
     * @param id the service id
     * @return the service
     * @throws RTXException if the service does not exist or cannot be created
     */
    public Service getService(String id) throws RTXException {
        return getService(id, null);
    }

    /**
     * Returns a service, creating a built-in service of the given class when the model has no
     * descriptor for it.
     * @param id the service id
     * @param builtInClass the class of the built-in service, or null
     * @return the service
     * @throws RTXException if the service does not exist or cannot be created
     */
    public Service getService(String id, Class<?> builtInClass) throws RTXException {
        // Double-checked lookup. The unlocked read serves existing services. The locked re-check
        // keeps two threads from creating the same service twice. When createService throws,
        // nothing is stored, and the next call tries again.
        Service service = services.get(id);
        if (service != null) {
            return service;
        }
        // The lock is held for the whole creation, so a slow service constructor delays every
        // other creation, but not lookups of existing services.
        synchronized (services) {
            service = services.get(id);
            if (service == null) {
                service = createService(id, builtInClass);
                services.put(id, service);
            }
        }
        return service;
    }

    /**
     * Returns the service of a page.
     * @param id the page id
     * @return the page service
     * @throws RTXException if the page does not exist
     */
    public PageService getPageService(String id) throws RTXException {
        // The cast throws ClassCastException when the id names a service of another kind.
        return (PageService) getService(id);
    }

    /**
     * Returns the service of a link.
     * @param id the link id
     * @return the link service
     * @throws RTXException if the link does not exist
     */
    public LinkService getLinkService(String id) throws RTXException {
        return (LinkService) getService(id);
    }

    /**
     * Returns the service of an operation.
     * @param id the operation id
     * @return the operation service
     * @throws RTXException if the operation does not exist
     */
    public OperationService getOperationService(String id) throws RTXException {
        return (OperationService) getService(id);
    }

    /**
     * Returns the event handler of an event.
     * @param id the event id
     * @return the event handler, or null when the service handles no events
     * @throws RTXException if the service does not exist
     */
    public EventHandler getEventHandler(String id) throws RTXException {
        Service service = getService(id);
        return service instanceof EventHandler ? (EventHandler) service : null;
    }

    /**
     * Returns the authentication service of the module.
     * @return the authentication service
     * @throws RTXException if it cannot be created
     */
    public AuthenticationService getAuthenticationService() throws RTXException {
        // A descriptor named _authentication in the model takes precedence over the built-in
        // class.
        return (AuthenticationService) getService("_authentication", AuthenticationService.class);
    }

    /**
     * Returns the access service of the module.
     * @return the access service
     * @throws RTXException if it cannot be created
     */
    public AccessService getAccessService() throws RTXException {
        return (AccessService) getService("_access", AccessService.class);
    }

    /**
     * Returns the localization service of the module.
     * @return the localization service
     * @throws RTXException if it cannot be created
     */
    public LocalizationService getLocalizationService() throws RTXException {
        return (LocalizationService) getService("_localization", LocalizationService.class);
    }

    private Service createService(String id, Class<?> builtInClass) throws RTXException {
        // For a built-in id without a descriptor, serviceExists is true but readDescriptor returns
        // null, and the service gets a null descriptor.
        Element descr = serviceExists(id) ? readDescriptor(id) : null;
        Class<?> serviceClass = builtInClass;
        try {
            ClassLoader cl = configuration.getClassLoader() != null
                    ? configuration.getClassLoader() : RTXManager.class.getClassLoader();
            if (descr != null) {
                // A descriptor's class attribute wins over builtInClass. A descriptor without that
                // attribute fails here and is reported as "Unable to create".
                serviceClass = Class.forName(descr.attributeValue("class"), true, cl);
            } else if (serviceClass == null && BUILT_IN_SERVICES.containsKey(id)) {
                serviceClass = Class.forName(BUILT_IN_SERVICES.get(id), true, cl);
            }
            if (serviceClass == null) {
                throw new RTXException("Unknown service '" + id + "'");
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Creating service " + id + " of " + serviceClass.getName());
            }
            // Every service class needs a public (String, RTXManager, Element) constructor.
            return (Service) serviceClass.getConstructor(String.class, RTXManager.class, Element.class)
                    .newInstance(id, this, descr);
        } catch (InvocationTargetException e) {
            throw new RTXException("Unable to create the service '" + id + "'", e.getTargetException());
        } catch (RTXException e) {
            throw e;
        } catch (Exception e) {
            throw new RTXException("Unable to create the service '" + id + "'", e);
        }
    }

    /**
     * Returns null when the descriptor is missing, and throws when it cannot be parsed. The stream
     * is closed in both cases.
     */
    private Element readDescriptor(String id) throws RTXException {
        InputStream input = configuration.getResourceLocator().getInputStream(DESCR_PATH + id + ".descr");
        if (input == null) {
            return null;
        }
        try {
            return new SAXReader().read(input).getRootElement();
        } catch (Exception e) {
            throw new RTXException("Unable to read the descriptor of '" + id + "'", e);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * Stops the runtime manager, dropping its services and the state of the resettable objects of
     * its application context (such as the generated form bean classes).
     */
    public void stop() {
        // Resettable values of the application context drop their state first. The model's data
        // sources are then closed while modelService is still registered.
        for (Object value : applicationContext.toMap().values()) {
            if (value instanceof Resettable) {
                ((Resettable) value).reset();
            }
        }
        DataSourceService.closeAll(modelService);
        services.clear();
        // _model is put back so the stopped manager still answers for its model. Other services
        // are created again on next use.
        services.put("_model", modelService);
    }

    @Override
    public String toString() {
        return "RTXManager[" + configuration + "]";
    }
}
