/*
 * Pairs the field being configured with the run's parameter map, exposing both to callers and,
 * through ExecutionContext, to SpEL expressions and configuration methods.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.nlp.component.pipeline.BaseConfigurationContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConfigurationContext extends BaseConfigurationContext implements IeConfigurationContext {

    private FieldInfo field;

    public DefaultConfigurationContext(FieldInfo field, Map<String, Object> parameters) {
        super(parameters);
        this.field = field;
    }

    @Override
    public Map<String, Object> getParameters() {
        // Returns a new shallow HashMap copy on every call, so callers may change it without
        // altering the context's own parameters.
        return new HashMap<>(parameters);
    }

    @Override
    public FieldInfo getField() {
        return field;
    }
}
