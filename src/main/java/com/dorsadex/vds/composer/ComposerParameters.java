/*
 * Typed read access over one fixed map of parameters. Each getter looks up a single key. It then
 * either casts the raw value unchecked or converts it through ParameterConvertionUtils, falling
 * back to a caller-given default when the key is absent or cannot be converted.
 */
package com.dorsadex.vds.composer;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Wrapper for an immutable copy of the combined input parameters
 * (hypermodel defaults overwritten by user parameters).
 * All parameter access methods read this combined Map.
 */
public class ComposerParameters {

    private final Map<String, Object> combinedParams;

    public ComposerParameters(Map<String, Object> combinedParams) {
        // Guava's copyOf throws NullPointerException on any null key or value, so callers must
        // drop null entries first. Later changes to the source map are not seen here.
        this.combinedParams = ImmutableMap.copyOf(combinedParams);
    }

    public <T> T getParamOrDefault(String name, T defaultValue) {
        // The cast is unchecked, so a value of the wrong type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) combinedParams.getOrDefault(name, defaultValue);
    }

    public <T> T getParam(String name) {
        return (T) combinedParams.get(name);
    }

    public String getParamAsString(String name) {
        return getParam(name);
    }

    public String getParamAsString(String name, String defaultValue) {
        return getParamOrDefault(name, defaultValue);
    }

    public boolean getParamAsBool(String name, boolean defaultValue) {
        // Passing null for a missing key leaves the choice of default to the converter, which
        // receives defaultValue.
        return ParameterConvertionUtils.getAsBoolean(getParamOrDefault(name, null), defaultValue);
    }

    public int getParamAsInt(String name, int defaultValue) {
        // An absent or unconvertible value gives an empty Optional, and then defaultValue.
        return ParameterConvertionUtils.getAsInteger(combinedParams.get(name)).orElse(defaultValue);
    }

    public Integer getParamAsInteger(String name) {
        // Unlike getParamAsInt this does no conversion, so a value stored as a String fails with
        // ClassCastException in the caller.
        return getParam(name);
    }

    public double getParamAsDouble(String name, double defaultValue) {
        return ParameterConvertionUtils.getAsDouble(combinedParams.get(name)).orElse(defaultValue);
    }

    public Collection<String> getParamAsStringCollection(String name) {
        // The parameter must hold a JSON text; a non-String value fails the cast inside
        // getParamAsString.
        String param = getParamAsString(name);
        if (param != null) {
            try {
                return (Collection<String>) JsonSerializationUtil.readObjectFromString(param);
            } catch (java.io.IOException e) {
                // A parse failure is rethrown unchecked so callers need no IOException handling.
                throw new java.io.UncheckedIOException(e);
            }
        } else return Collections.emptyList();
    }
}
