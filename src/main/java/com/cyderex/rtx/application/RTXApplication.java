package com.cyderex.rtx.application;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An application: the runtime managers of its modules, by model id.
 */
public class RTXApplication {
    private static final Log LOG = LogFactory.getLog(RTXApplication.class);

    /**
     * Not final: setRootConfiguration replaces it when the root module arrives after the
     * application was created.
     */
    private RuntimeConfiguration configuration;
    /**
     * Insertion order, so getModelIds lists models in registration order.
     */
    private final Map<String, RTXManager> runtimeManagers = new LinkedHashMap<String, RTXManager>();
    private final List<String> startedModels = new ArrayList<String>();
    private RTXManager rootManager;
    private final SessionManager sessionManager;
    /**
     * Created on the first scheduled operation and shut down when the last runtime manager is
     * removed. With one thread, operations run one at a time in submission order.
     */
    private java.util.concurrent.ExecutorService executor;
    private boolean starting;

    /**
     * Constructor.
     * @param configuration the configuration of the root module
     */
    public RTXApplication(RuntimeConfiguration configuration) {
        this(configuration, null);
    }

    /**
     * Creates an application whose modules share their sessions.
     * @param configuration the configuration of the root module
     * @param sessionManager the manager of the shared sessions, or null
     */
    public RTXApplication(RuntimeConfiguration configuration, SessionManager sessionManager) {
        this.configuration = configuration;
        this.sessionManager = sessionManager;
    }

    /**
     * Tells whether a module is being started.
     * @return true between the lookup of the application and the module's start
     */
    synchronized boolean isStarting() {
        return starting;
    }

    /**
     * Notes that a module is being started.
     * @param starting the flag
     */
    synchronized void setStarting(boolean starting) {
        this.starting = starting;
    }

    /**
     * Sets the configuration of the root module.
     * @param configuration the configuration
     */
    synchronized void setRootConfiguration(RuntimeConfiguration configuration) {
        this.configuration = configuration;
    }

    public RuntimeConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Returns the application name: the applicationName property, or the root module's name.
     * @return the name
     */
    public String getName() {
        return configuration.getStringProperty("applicationName", configuration.getName());
    }

    /**
     * Returns the runtime manager of the root module, creating it on first call.
     * @return the runtime manager
     * @throws RTXException if it cannot be created
     */
    public synchronized RTXManager getRuntimeManager() throws RTXException {
        if (rootManager == null) {
            // The root manager is also registered under its model id, like any module's manager.
            rootManager = createRuntimeManager(configuration);
        }
        return rootManager;
    }

    /**
     * Returns the runtime manager of a module.
     * @param modelId the model id
     * @return the runtime manager, or null
     */
    public synchronized RTXManager getRuntimeManager(String modelId) {
        return runtimeManagers.get(modelId);
    }

    /**
     * Creates and registers the runtime manager of a module.
     * @param moduleConfiguration the configuration of the module
     * @return the runtime manager
     * @throws RTXException if it cannot be created
     */
    public synchronized RTXManager createRuntimeManager(RuntimeConfiguration moduleConfiguration) throws RTXException {
        RTXManager rtx = new RTXManager(this, moduleConfiguration);
        // A manager registered under an existing model id takes its place in the map.
        runtimeManagers.put(rtx.getModelService().getModelId(), rtx);
        return rtx;
    }

    /**
     * Returns the ids of the models of the application.
     * @return the model ids
     */
    public synchronized List<String> getModelIds() {
        // A copy, so callers can iterate it without holding the lock.
        return new ArrayList<String>(runtimeManagers.keySet());
    }

    /**
     * Returns the name of a module.
     * @param modelId the model id
     * @return the module name, or the id when unknown
     */
    public synchronized String getModelName(String modelId) {
        RTXManager rtx = runtimeManagers.get(modelId);
        return rtx == null ? modelId : rtx.getConfiguration().getName();
    }

    /**
     * Notifies that a module is ready to serve.
     * @param modelId the model id
     */
    public synchronized void notifyCanStart(String modelId) {
        startedModels.add(modelId);
        // Cleared by any module's start, not only the one that set it.
        starting = false;
        LOG.info("Application module '" + getModelName(modelId) + "' started");
    }

    /**
     * Notifies that a module stops: its runtime manager is stopped and removed.
     * @param modelId the model id
     */
    public synchronized void notifyCanStop(String modelId) {
        startedModels.remove(modelId);
        RTXManager rtx = runtimeManagers.remove(modelId);
        if (rtx != null) {
            rtx.stop();
        }
        // Forgotten so that the next getRuntimeManager() creates a new root manager.
        if (rtx == rootManager) {
            rootManager = null;
        }
        // shutdown lets queued operations finish. A later scheduleOperation creates a new
        // executor.
        if (runtimeManagers.isEmpty() && executor != null) {
            executor.shutdown();
            executor = null;
        }
        // Logs the id, since the manager that gives the module name was just removed.
        LOG.info("Application module '" + modelId + "' stopped");
    }

    /**
     * Returns the manager of the sessions shared by the modules.
     * @return the session manager, null for an application that shares no sessions
     */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Runs an operation in the background.
     * @param operation the operation
     */
    public synchronized void scheduleOperation(Runnable operation) {
        if (executor == null) {
            executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        }
        executor.execute(operation);
    }

    /**
     * Tells whether a module has started and not stopped.
     * @param modelId the model id
     * @return true if it serves
     */
    public synchronized boolean isStarted(String modelId) {
        return startedModels.contains(modelId);
    }
}
