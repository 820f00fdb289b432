package com.cyderex.rtx.core;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.log.LogSupport;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.events.EventHandler;
import com.cyderex.rtx.model.ModelService;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The base of the runtime services: the id, the manager and the descriptor of a model element.
 */
public abstract class AbstractService implements Service, LogSupport {

    private final String id;
    private final RTXManager manager;
    private final Element descr;
    /**
     * The logger is named after the concrete subclass, not this base class.
     */
    private final Log log = LogFactory.getLog(getClass());
    private DecoratorService decorator;

    /**
     * Constructor.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr the descriptor, null for a built-in service
     */
    protected AbstractService(String id, RTXManager rtx, Element descr) {
        this.id = id;
        this.manager = rtx;
        this.descr = descr;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        // Built-in services have no descriptor, so their name is the id; a descriptor without a
        // name attribute also gives the id.
        return descr == null ? id : StringUtils.defaultString(descr.attributeValue("name"), id);
    }

    /**
     * Returns the runtime manager.
     * @return the manager
     */
    public RTXManager getManager() {
        return manager;
    }

    /**
     * Returns the model service of the manager.
     * @return the model service
     * @throws RTXException if the model is not available
     */
    public ModelService getModelService() throws RTXException {
        return manager.getModelService();
    }

    /**
     * Returns the descriptor.
     * @return the root element of the descriptor, null for a built-in service
     */
    public Element getDescriptor() {
        return descr;
    }

    /**
     * Returns this service when it is of the type, or its decorator.
     * @param type the adapter type
     * @return the adapter, or null
     */
    public <T> T getAdapter(Class<T> type) {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        // Only services with a descriptor get a decorator; built-in ones return null for decorator
        // types.
        if (DecoratorService.class.isAssignableFrom(type) && descr != null) {
            // The lock keeps concurrent first calls from creating more than one decorator for this
            // service.
            synchronized (this) {
                if (decorator == null) {
                    decorator = createDecorator();
                }
            }
            // The decorator created may not be of the type asked for, and then null is returned.
            return type.isInstance(decorator) ? type.cast(decorator) : null;
        }
        return null;
    }

    /**
     * Creates the decorator of the service: an operation's decorator for an operation or an event.
     * @return the decorator
     */
    protected DecoratorService createDecorator() {
        // Operations and event handlers get an OperationDecoratorService; every other service gets
        // the plain decorator.
        return this instanceof OperationService || this instanceof EventHandler ? new OperationDecoratorService(this, descr)
                : new DecoratorService(this, descr);
    }

    public Log getLog() {
        return log;
    }

    public void logTrace(String message) {
        // Each message is prefixed with the service id so lines from several services can be told
        // apart.
        log.trace("[" + id + "] " + message);
    }

    public void logDebug(String message) {
        log.debug("[" + id + "] " + message);
    }

    public void logInfo(String message) {
        log.info("[" + id + "] " + message);
    }

    public void logError(String message, Throwable throwable) {
        log.error("[" + id + "] " + message, throwable);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
