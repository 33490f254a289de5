/*
 * Defines the string-map form of a python classifier's settings, keyed by MODEL_NAME and one key
 * per setting, with helpers to write and read it. saveToMap and loadFromMap must agree on keys;
 * putIfSet leaves unset settings out, so getInteger reads them back as null.
 */
package com.dorsadex.vds.sdk.ml.python;

import com.dorsadex.vds.sdk.api.ml.serialize.ModelSerializer;

import java.nio.file.Path;
import java.util.Map;

/**
 * Writes a python classifier's settings as string parameters ("modelName" plus one entry a
 * setting) and builds the classifier back from them. Subclasses declare saveToMap and
 * saveToBridgeMap for their exact classifier class, since callers look them up by that class.
 *
 * @param <T> the classifier type
 */
public abstract class BasePythonClassifierSerializer<T extends BasePythonClassifier> implements ModelSerializer<T> {

    public static final String MODEL_NAME = "modelName";

    public abstract Map<String, String> saveToMap(T classifier);

    /**
     * @param workingDir root working dir of the classifier's python process
     * @param parameters the map written by saveToMap
     */
    public abstract T loadFromMap(Path workingDir, Map<String, String> parameters);

    protected static Integer getInteger(Map<String, String> parameters, String name) {
        String value = parameters.get(name);
        // An absent key gives null; text that is not an integer throws NumberFormatException.
        return value == null ? null : Integer.valueOf(value);
    }

    /**
     * Adds the setting as a string when it is set; unset settings keep the python defaults.
     */
    protected static void putIfSet(Map<String, String> parameters, String name, Object value) {
        if (value != null) {
            // String.valueOf turns 5 into "5" and 0.5 into "0.5".
            parameters.put(name, String.valueOf(value));
        }
    }
}
