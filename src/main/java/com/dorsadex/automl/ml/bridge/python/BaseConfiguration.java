/*
 * Stores configuration values in a map addressed by colon-separated keys, where each key is split
 * into path segments for the CommonUtils nested read and write helpers; the setters differ only in
 * how they treat null.
 */
package com.dorsadex.automl.ml.bridge.python;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.util.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseConfiguration {

    private static final String DELIMITER = ":";

    private Map<String, Object> config = new HashMap<>();

    public void setValue(String key, Object value) {
        // A key such as "a:b" becomes the segments ["a", "b"].
        CommonUtils.setToMap(config, value, key.split(getDelimiter()));
    }

    public void setValueIfNotNull(String key, Object value) {
        if (value != null) {
            CommonUtils.setToMap(config, value, key.split(getDelimiter()));
        }
    }

    public void setNotNullableValue(String key, Object value) {
        // Throws NullPointerException naming the key before anything is written.
        Preconditions.checkNotNull(value, "value mustn't be null: %s", key);
        CommonUtils.setToMap(config, value, key.split(getDelimiter()));
    }

    /**
     * The value at the key path must already be a List, or the cast throws ClassCastException.
     */
    public <T> void addValue(String key, T value) {
        ((List<T>) CommonUtils.getFromMap(config, key.split(getDelimiter()))).add(value);
    }

    public <T> T getValue(String key) {
        return (T) CommonUtils.getFromMap(config, key.split(getDelimiter()));
    }

    public Map<String, Object> asMap() {
        // Copies only the top level, so nested maps stay shared with this configuration.
        return new HashMap<>(this.config);
    }

    /**
     * Subclasses may override this, and String.split treats the result as a regular expression.
     */
    protected String getDelimiter() {
        return DELIMITER;
    }
}
