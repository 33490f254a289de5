/*
 * Reads configuration parameters from one map with typed getters, each returning null when the
 * name is absent, and turns resource names into classpath or model-folder resources.
 */
package com.dorsadex.vds.sdk.nlp.component.pipeline;

import com.dorsadex.vds.nlp.uima.resource.ClassPathResource;
import com.dorsadex.vds.nlp.uima.resource.ModelResource;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;

import java.util.Map;

/**
 * {@link ConfigurationContext} over a map of parameters. A resource named "classpath:x" is read from
 * the classpath; any other name is resolved in the model resources folder.
 */
public class BaseConfigurationContext implements ConfigurationContext {

    public static final String CLASSPATH_PREFIX = "classpath:";

    /**
     * Used directly, not copied, so changes to the caller's map show through every getter.
     */
    protected final Map<String, Object> parameters;

    public BaseConfigurationContext(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public Object getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * @return the parameter, or {@code type} (the default value) when it is absent
     */
    @Override
    public <T> T getParameter(String name, T type) {
        Object value = parameters.get(name);
        // The cast is unchecked, so a stored value of another type fails only where the caller
        // uses the result.
        return value == null ? type : (T) value;
    }

    @Override
    public String getParameterAsString(String name) {
        Object value = parameters.get(name);
        return value == null ? null : value.toString();
    }

    @Override
    public Double getParameterAsDouble(String name) {
        Object value = parameters.get(name);
        if (value == null) {
            return null;
        }
        // Numbers convert directly; anything else is parsed from its trimmed text, so " 2.5 "
        // gives 2.5 and a non-numeric text throws NumberFormatException.
        return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
    }

    @Override
    public Long getParameterAsLong(String name) {
        Object value = parameters.get(name);
        if (value == null) {
            return null;
        }
        // A Double of 3.9 gives 3 through longValue, while the text "3.9" throws because
        // Long.valueOf accepts only whole numbers.
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    @Override
    public Integer getParameterAsInteger(String name) {
        Object value = parameters.get(name);
        if (value == null) {
            return null;
        }
        // Same rules as the long getter, narrowed to int: a stored Long too large for int wraps
        // silently through intValue.
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    @Override
    public Boolean getParameterAsBoolean(String name) {
        Object value = parameters.get(name);
        if (value == null) {
            return null;
        }
        // Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" gives false.
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
    }

    @Override
    public Resource getResource(String name) {
        if (name == null) {
            return null;
        }
        // "classpath:models/x.bin" is read from the classpath as "models/x.bin".
        if (name.startsWith(CLASSPATH_PREFIX)) {
            return ClassPathResource.from(name.substring(CLASSPATH_PREFIX.length()));
        }
        // One leading slash is dropped, so "/dict.txt" and "dict.txt" name the same model
        // resource.
        return ModelResource.from(name.startsWith("/") ? name.substring(1) : name);
    }
}
