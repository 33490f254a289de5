package com.dorsadex.nlp.uima.workflow.model;

import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;

import java.util.Map;

/**
 * Hypermodel creates implementations through a no-arg constructor, or wraps a built configuration
 * in ConfigurationProviderDecorator.
 */
@Deprecated
public interface IConfigurationsProvider {

    /**
     * Method returns dimensions for all compatible models in a single map.
     *
     * @return dimensions for all compatible models
     */
    ListMultimap<String, Dimension> getDimensions();

    ListMultimap<String, Dimension> getDimensions(String model);

    /**
     * Method returns global parameters this hypermodel uses.
     *
     * @return map of global parameters this hypermodel uses
     */
    Map<String, Object> getGlobalParameters();

    ConfigurationData getConfigurationData();
}
