package com.cyderex.rtx.application;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.io.SAXReader;

/**
 * Provides the modules of an enterprise application with one application per name in the JVM
 * (the applicationName property, or the module name): its modules share it, with its runtime
 * manager per module and its session manager. The root module (the one whose model is not a
 * subModel) gives the application its configuration.
 */
public class EnterpriseApplicationInstanceProvider extends DefaultApplicationInstanceProvider {
    private static final Log LOG = LogFactory.getLog(EnterpriseApplicationInstanceProvider.class);
    /**
     * One application per name for each load of this class, guarded by synchronizing on the map.
     */
    private static final Map<String, RTXApplication> APPLICATIONS = new HashMap<String, RTXApplication>();

    @Override
    public RTXApplication getApplication(RuntimeConfiguration configuration) {
        String name = configuration.getStringProperty("applicationName", configuration.getName());
        synchronized (APPLICATIONS) {
            RTXApplication application = APPLICATIONS.get(name);
            // && binds before ||. An application is replaced when it has no runtime manager and no
            // module is starting, for example after all its modules stopped.
            if (application == null || application.getModelIds().isEmpty() && !application.isStarting()) {
                application = new RTXApplication(configuration, new SessionManager());
                APPLICATIONS.put(name, application);
                LOG.info("Enterprise application '" + name + "' created by module " + configuration);
            } else if (isRootModule(configuration)) {
                application.setRootConfiguration(configuration);
            }
            // Marks the lookup so that this application is reused until a module calls
            // notifyCanStart, even before any runtime manager is registered.
            application.setStarting(true);
            return application;
        }
    }

    private static boolean isRootModule(RuntimeConfiguration configuration) {
        InputStream input = configuration.getResourceLocator().getInputStream("WEB-INF/descr/_model.descr");
        try {
            return input != null && !"true".equals(new SAXReader().read(input).getRootElement().attributeValue("subModel"));
        } catch (Exception e) {
            // An unreadable model descriptor counts as not root.
            return false;
        } finally {
            IOUtils.closeQuietly(input);
        }
    }
}
