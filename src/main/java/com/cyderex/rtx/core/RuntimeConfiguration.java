package com.cyderex.rtx.core;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.web.mvc.resource.WebAppResourceLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * The configuration of a runtime manager: the module's identity, its resources and its properties.
 */
public class RuntimeConfiguration {
    private static final Log LOG = LogFactory.getLog(RuntimeConfiguration.class);

    private final String id;
    private String name;
    private final WebAppResourceLocator resourceLocator;
    private final String realPath;
    /**
     * Filled by loadProperties; every getter reads from here, so getters called before loading
     * return their defaults.
     */
    private final Properties properties = new Properties();
    private ClassLoader classLoader;
    private String workDirectory;
    private String logConfiguration;

    /**
     * Constructor.
     * @param id the model id
     * @param name the module name
     * @param resourceLocator the resource locator of the module
     * @param realPath the file system path of the module, or null
     */
    public RuntimeConfiguration(String id, String name, WebAppResourceLocator resourceLocator, String realPath) {
        this.id = id;
        this.name = name;
        this.resourceLocator = resourceLocator;
        this.realPath = realPath;
    }

    /**
     * Loads the properties files that exist among the given names; later files override earlier ones.
     * @param names the resource names
     * @throws IOException if a file cannot be read
     */
    public void loadProperties(String... names) throws IOException {
        for (String resourceName : names) {
            // A null stream from the locator is skipped without error.
            InputStream input = resourceLocator.getInputStream(resourceName);
            if (input != null) {
                try {
                    // Loading overwrites keys already present, so for a key in several files the
                    // last name listed wins.
                    properties.load(input);
                    LOG.debug("Loaded properties " + resourceName);
                } finally {
                    // Closed even when loading fails; the IOException still reaches the caller.
                    IOUtils.closeQuietly(input);
                }
            }
        }
    }

    /**
     * Registers the name of the log configuration of the module.
     * @param logName the log configuration name
     */
    public void registerLogConfiguration(String logName) {
        this.logConfiguration = logName;
    }

    /**
     * Completes the configuration: the module name and the work directory.
     */
    public void configure() {
        // Name order: the name property, then the constructor name, then the model id. Run this
        // after loadProperties or the properties are not seen.
        name = StringUtils.defaultIfEmpty(getStringProperty("name"), StringUtils.defaultIfEmpty(name, id));
        // Work directory order: the workDirectory property, then the real path, then a folder
        // under the system temp directory.
        workDirectory = StringUtils.defaultIfEmpty(getStringProperty("workDirectory"), realPath);
        if (workDirectory == null) {
            // With id m1 and java.io.tmpdir /tmp this gives /tmp/cyderex/m1.
            workDirectory = new File(System.getProperty("java.io.tmpdir"), "cyderex" + File.separator + id).getPath();
        }
        // The result of mkdirs is not checked; an existing directory is left as it is.
        new File(workDirectory).mkdirs();
        LOG.info("Module " + name + " [" + id + "] configured, log " + logConfiguration + ", work directory "
                + workDirectory);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Returns the resource locator.
     * @return the resource locator
     */
    public WebAppResourceLocator getResourceLocator() {
        return resourceLocator;
    }

    /**
     * Returns the file system path of the module.
     * @return the path, or null
     */
    public String getRealPath() {
        return realPath;
    }

    /**
     * Returns the work directory of the module: the workDirectory property, or the module's root.
     * @return the directory path
     */
    public String getWorkDirectory() {
        return workDirectory;
    }

    /**
     * Tells whether the module runs in development mode (property developmentMode).
     * @return true in development mode
     */
    public boolean isDevelopmentMode() {
        return getBooleanProperty("developmentMode");
    }

    /**
     * Returns the time above which an execution is logged (property logExecutionTimeThreshold).
     * @return the threshold in milliseconds
     */
    public long getLogExecutionTimeThreshold() {
        // 1000 ms when the property is absent or not a number.
        return getLongProperty("logExecutionTimeThreshold", 1000L);
    }

    /**
     * Returns a property.
     * @param key the property name
     * @return the trimmed value, or null
     */
    public String getStringProperty(String key) {
        String value = properties.getProperty(key);
        // Trimmed, so a whitespace-only value becomes an empty string, which the defaulting
        // getters treat as absent.
        return value == null ? null : value.trim();
    }

    /**
     * Returns a property.
     * @param key the property name
     * @param defaultValue the value when the property is blank
     * @return the value
     */
    public String getStringProperty(String key, String defaultValue) {
        // An absent, empty or whitespace-only value gives the default.
        return StringUtils.defaultIfEmpty(getStringProperty(key), defaultValue);
    }

    /**
     * Returns a flag property, false when absent.
     * @param key the property name
     * @return the flag
     */
    public boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
    }

    /**
     * Returns a flag property.
     * @param key the property name
     * @param defaultValue the value when the property is blank
     * @return the flag
     */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getStringProperty(key);
        // BooleanUtils accepts "true", "on" and "yes" in any case; any other non-blank text gives
        // false, not the default.
        return StringUtils.isBlank(value) ? defaultValue : BooleanUtils.toBoolean(value);
    }

    /**
     * Returns an integer property.
     * @param key the property name
     * @param defaultValue the value when the property is absent or not a number
     * @return the value
     */
    public int getIntProperty(String key, int defaultValue) {
        // Text that is not an int, such as "1.5" or a value beyond int range, gives the default.
        return NumberUtils.toInt(getStringProperty(key), defaultValue);
    }

    /**
     * Returns a long property.
     * @param key the property name
     * @param defaultValue the value when the property is absent or not a number
     * @return the value
     */
    public long getLongProperty(String key, long defaultValue) {
        return NumberUtils.toLong(getStringProperty(key), defaultValue);
    }

    @Override
    public String toString() {
        return name + "[" + id + "]";
    }
}
