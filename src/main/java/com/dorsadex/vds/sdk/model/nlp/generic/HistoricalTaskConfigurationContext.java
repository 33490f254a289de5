/*
 * Passes the parameter map straight to BaseConfigurationContext and adds no members of its own, so
 * parameters are read as in the base class; only the type is distinct.
 */
package com.dorsadex.vds.sdk.model.nlp.generic;

import com.dorsadex.vds.sdk.nlp.component.pipeline.BaseConfigurationContext;

import java.util.Map;

/**
 * Context handed to a composer's historical task hook: the process parameters plus the training-set
 * input folder ("inputDir") and the output folder ("outputDir").
 */
public class HistoricalTaskConfigurationContext extends BaseConfigurationContext {

    public HistoricalTaskConfigurationContext(Map<String, Object> parameters) {
        super(parameters);
    }
}
