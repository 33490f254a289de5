/*
 * Holds process-wide named values in one shared instance backed by a ConcurrentHashMap.
 * initParameter keeps the first value written for a name, while initOrUpdateParameter and
 * setParameter overwrite it, and clear empties the whole store. The typed getter checks the stored
 * value against the runtime class of its default.
 */
package com.dorsadex.vds.nlp.uima.model.lifecycle;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class which contain parameters inherited from task parameters and
 * initialized during initialisation process.
 */
public class ComponentContext {
    public static final String RESOURCES_PATH = "resourcesPath";
    private static volatile ComponentContext instance;

    /**
     * As a ConcurrentHashMap, it rejects null names and values with NullPointerException, so a
     * parameter can never be stored as null.
     */
    private Map<String, Object> contextParameters = new ConcurrentHashMap<>();

    private ComponentContext() {
        //do nothing
    }

    public static ComponentContext getInstance() {
        if (instance == null) {
            synchronized (ComponentContext.class) {
                if (instance == null) {
                    instance = new ComponentContext();
                }
            }
        }
        return instance;
    }

    /**
     * Empty when the name has never been set or has been cleared.
     */
    public Optional<Object> getParameter(String parameter) {
        return Optional.ofNullable(contextParameters.get(parameter));
    }

    /**
     * A later call for a name that already exists is ignored.
     */
    public void initParameter(String parameter, Object value) {
        contextParameters.putIfAbsent(parameter, value);
    }
    public void initOrUpdateParameter(String parameter, Object value) {
        contextParameters.put(parameter, value);
    }

    /**
     * Sets the parameter, replacing any existing value.
     */
    public void setParameter(String parameter, Object value) {
        initOrUpdateParameter(parameter, value);
    }

    /**
     * Removes every parameter.
     */
    public void clear() {
        contextParameters.clear();
    }
    /**
     * defaultValue must not be null, since its runtime class drives the check. For example, with
     * default Integer 5, a missing entry returns 5, a stored 7 returns 7, and a stored String
     * throws. A default of a subtype such as ArrayList also rejects a stored LinkedList even when
     * T is List.
     */
    @SuppressWarnings("unchecked")
    public <T> T getParameter(String parameter, T defaultValue) {
        Class<?> clazz = defaultValue.getClass();
        Object value = contextParameters.get(parameter);
        if (value != null && !clazz.isInstance(value)) {
            throw new IllegalStateException(String.format("Request %s parameter as %s, but parameter has a type %s",
                    parameter, clazz.getSimpleName(), value.getClass().getName()));
        }
        return (T) (value == null ? defaultValue : value);
    }

    private <T> T getTypedParameter(String parameter, Class<T> clazz) {
        Object value = contextParameters.get(parameter);
        if (value != null && !clazz.isInstance(value)) {
            throw new IllegalStateException(String.format("Request %s parameter as %s, but parameter has a type %s",
                    parameter, clazz.getSimpleName(), value.getClass().getName()));
        }
        return (T) value;
    }
}
