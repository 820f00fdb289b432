package com.cyderex.data.validation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A validation error: the bundle key of its message, the key of the element in error and the message arguments.
 */
public class ValidationError implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String bundleKey;
    private String key;
    /**
     * Not serialized: after deserialization getValidatingElement returns null, while the key and
     * arguments remain.
     */
    private transient ValidatingElement element;
    /**
     * Keeps the order in which arguments were set. Setting a name again replaces its value in
     * place. Values must be serializable for the error to serialize.
     */
    private final Map<String, Object> args = new LinkedHashMap<String, Object>();

    /**
     * Constructor.
     * @param bundleKey the bundle key of the message, or the message itself
     */
    public ValidationError(String bundleKey) {
        this.bundleKey = bundleKey;
    }

    /**
     * Sets the key of the element in error, also the argument ERROR_KEY.
     * @param key the key (a field or component id)
     * @return this error
     */
    public ValidationError key(String key) {
        this.key = key;
        // The key is also stored as argument ERROR_KEY so messages can refer to it. Calling key
        // again replaces both.
        return arg("ERROR_KEY", key);
    }

    /**
     * Sets the element in error.
     * @param element the element
     * @return this error
     */
    public ValidationError element(ValidatingElement element) {
        this.element = element;
        return this;
    }

    /**
     * Sets a message argument.
     * @param name the argument name
     * @param value the value
     * @return this error
     */
    public ValidationError arg(String name, Object value) {
        args.put(name, value);
        return this;
    }

    /**
     * Returns a message argument.
     * @param name the argument name
     * @return the value
     */
    public Object get(String name) {
        return args.get(name);
    }

    public String getBundleKey() {
        return bundleKey;
    }

    public String getKey() {
        return key;
    }

    public ValidatingElement getValidatingElement() {
        return element;
    }

    /**
     * Returns the message arguments.
     * @return the arguments by name
     */
    public Map<String, Object> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return bundleKey + "[key:" + key + "]" + args;
    }
}
