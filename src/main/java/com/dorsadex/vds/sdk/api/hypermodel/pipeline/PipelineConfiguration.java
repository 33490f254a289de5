package com.dorsadex.vds.sdk.api.hypermodel.pipeline;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration of a {@link Pipeline}.
 */
@Api
@Experimental
public class PipelineConfiguration {
    private Map<String, Object> parameters;

    private PipelineConfiguration(Builder builder) {
        // The builder's map is shared, not copied, so parameters added through the same Builder
        // after build() also appear in this configuration.
        this.parameters = builder.parameters;
    }

    /**
     * Gets parameter which has the specified name.
     *
     * @param name identifier of the requested parameter
     * @return the requested parameter or <i>null</i> if there is no parameter with such name
     */
    public Object getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Gets parameter which has the specified name. If there is no such parameter the default value is returned.
     *
     * @param name         identifier of the requested parameter
     * @param defaultValue default value, which is returned in case if the parameter is missing
     * @param <T>          type of the parameter
     * @return the requested parameter or the default value if there is no parameter with such name
     * @throws IllegalConfigurationException if the parameter is found but it has different to <i>T</i> type
     */
    public <T> T getParameter(String name, T defaultValue) {
        // defaultValue must not be null, because its getClass() sets the type check. The check
        // uses that exact runtime class: a default of Integer 0 against a stored Long 5 throws
        // IllegalConfigurationException.
        T parameter = getParameterAsType(name, (Class<T>) defaultValue.getClass());
        // A parameter stored with a null value counts as missing, so the default is returned.
        if (parameter == null) {
            parameter = defaultValue;
        }
        return parameter;
    }

    /**
     * Gets all parameters.
     *
     * @return map of parameters where a key is an identifier of a parameter and a value is an actual parameter
     */
    public Map<String, Object> getParameters() {
        // This is the live map, so changes made through it are seen by getParameter.
        return parameters;
    }

    private <T> T getParameterAsType(String name, Class<T> type) {
        Object parameter = parameters.get(name);
        // A null value passes this check and is returned as null; only a non-null value of another
        // type throws.
        if (parameter != null && !type.isInstance(parameter)) {
            throw new IllegalConfigurationException(String.format("The \"%s\" parameter of the \"%s\" type was requested whereas it has type of \"%s\"",
                    name, type.getName(),
                    parameter.getClass().getName()));
        }
        return (T) parameter;
    }

    /**
     * Builds configuration.
     */
    public static class Builder {
        private Map<String, Object> parameters = new HashMap<>();

        /**
         * Adds a parameter to the configuration.
         *
         * @param name   identifier of the parameter
         * @param value  parameter
         * @return itself
         */
        public Builder parameter(String name, Object value) {
            parameters.put(name, value);
            return this;
        }

        /**
         * Creates configuration.
         *
         * @return created configuration.
         */
        public PipelineConfiguration build() {
            return new PipelineConfiguration(this);
        }
    }

}
