/*
 * Wraps a ConfigurationData and serves it through IConfigurationsProvider, building two cached
 * views on first use: the main parameter space's dimensions without the postProcessors entry, and
 * a copy of the pipeline configuration's global parameters. Both caches are filled lazily under
 * this object's monitor, so concurrent first calls build each one only once. Alternate parameter
 * sets are not cached and are read from the wrapped data on every call.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpace;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;

import java.util.HashMap;
import java.util.Map;

/**
 * Decorator for ConfigurationData to retrieve global parameters and dimensions
 *
 */
public class ConfigurationProviderDecorator implements IConfigurationsProvider {

    private ConfigurationData configurationData;

    private ParameterSpace parameterSpace;

    private volatile Map<String, Object> globalParams;

    /**
     * Rejects null at construction so every later method can use configurationData without
     * checking it.
     */
    public ConfigurationProviderDecorator(ConfigurationData configurationData) {
        if (configurationData == null) {
            throw new IllegalConfigurationException("ConfigurationBuilder instance cannot be null");
        }
        this.configurationData = configurationData;
    }

    @Override
    public ListMultimap<String, Dimension> getDimensions() {
        return getOrInitParameterSpace().getDimensions();
    }

    @Override
    public ListMultimap<String, Dimension> getDimensions(String parameterSetName) {
        // Looks up the named alternate set; when there are no alternates or the name is absent,
        // the result comes from a newly created ParameterSpace rather than from the main one.
        if (configurationData.getAlternateParameterSpace() != null
                && configurationData.getAlternateParameterSpace().containsKey(parameterSetName)) {
            return configurationData.getAlternateParameterSpace().get(parameterSetName).getDimensions();
        }
        return new ParameterSpace().getDimensions();
    }

    @Override
    public Map<String, Object> getGlobalParameters() {
        return getOrInitGlobalParameters();
    }


    @Override
    public ConfigurationData getConfigurationData() {
        return configurationData;
    }

    /**
     * Synchronized so two threads cannot each build a space; the copied dimensions are then
     * trimmed of postProcessors, so getDimensions() does not report that entry even though the
     * wrapped data keeps it.
     */
    private synchronized ParameterSpace getOrInitParameterSpace() {
        if (parameterSpace == null) {
            parameterSpace = new ParameterSpace();
            configurationData.getParameterSpace().getDimensions().asMap().forEach((name, dimension) -> {
                if (!parameterSpace.getDimensions().containsKey(name)) {
                    parameterSpace.getDimensions().putAll(name, dimension);
                }
            });
            parameterSpace.getDimensions().removeAll("postProcessors");
        }
        return parameterSpace;
    }

    private Map<String, Object> getOrInitGlobalParameters() {
        // The volatile field lets the unlocked read see a fully built map; if the pipeline
        // configuration is null the field stays null, null is returned, and the next call tries
        // again.
        if (globalParams == null) {    // check without lock
            synchronized (this) {      // lock while initializing
                if (globalParams == null) { // double check if parallel thread already initialized this field
                    PipelineConfiguration pipelineConfiguration = configurationData.getPipelineConfiguration();
                    if (pipelineConfiguration != null) {
                        globalParams = new HashMap<>(pipelineConfiguration.getParameters());
                    }
                }
            }
        }
        return globalParams;
    }

}
