/*
 * Defines a named pipeline stage that produces an analysis engine description from a context map
 * and reports whether it applies to a given pipeline type.
 */
package com.dorsadex.nlp.uima.api.component;

import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public interface PipelineStep {
    String getName();

    AnalysisEngineDescription getDescription(Map<String, Object> context) throws ResourceInitializationException;

    boolean isApplicable(PipelineType pipelineType);
}
