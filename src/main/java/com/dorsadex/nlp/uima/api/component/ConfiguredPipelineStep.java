/*
 * Holds a prebuilt analysis engine description under a name and hands back that same object on
 * every request, whatever the context. A list of pipeline types limits where the step may be used.
 * An empty list means the step applies to every type.
 */
package com.dorsadex.nlp.uima.api.component;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public class ConfiguredPipelineStep implements PipelineStep {
    public String name;
    public AnalysisEngineDescription description;
    /**
     * An empty list means no restriction. The varargs constructor called with no types produces
     * this empty list.
     */
    private List<PipelineType> applicableTypes;

    public ConfiguredPipelineStep(String name, AnalysisEngineDescription description, PipelineType... applicableTypes) {
        this.name = name;
        this.description = description;
        // Arrays.asList wraps the varargs array as a fixed-size list, so adding or removing types
        // later throws UnsupportedOperationException.
        this.applicableTypes = Arrays.asList(applicableTypes);
    }

    public ConfiguredPipelineStep(String name, AnalysisEngineDescription description, List<PipelineType> applicableTypes) {
        this.name = name;
        this.description = description;
        this.applicableTypes = applicableTypes;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "PipelineStep [name=" + name + ", description=" + description.getAnnotatorImplementationName() + "]";
    }

    @Override
    public AnalysisEngineDescription getDescription(Map<String, Object> context) throws ResourceInitializationException {
        return description;
    }

    @Override
    public boolean isApplicable(PipelineType type) {
        // With types [A], a request for B returns false and a request for A returns true. With an
        // empty list, every type passes, including null.
        if (!applicableTypes.isEmpty() && !applicableTypes.contains(type)) {
            return false;
        }
        return true;
    }

}
