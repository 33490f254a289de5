/*
 * Builds a fresh description on every request instead of storing one. It first resolves the step's
 * parameter map against the caller's context through ParameterResolver, then passes the resolved
 * entries to uimaFIT as alternating key and value items. Applicability follows the same rule as
 * the fixed step: an empty type list matches every type.
 */
package com.dorsadex.nlp.uima.api.component;

import com.dorsadex.nlp.uima.util.ParameterResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.resource.ResourceInitializationException;

public class ParameterizedPipelineStep implements PipelineStep {

    private String name;
    private Class<? extends JCasAnnotator_ImplBase> annotatorClass;
    private Map<String, Object> parameters;
    /**
     * Starts as an empty list, so a step made with the no-argument constructor applies to every
     * type. That constructor leaves name, annotatorClass and parameters null.
     */
    private List<PipelineType> applicableTypes = new ArrayList<>();

    public ParameterizedPipelineStep() {

    }

    public ParameterizedPipelineStep(String name, Class<? extends JCasAnnotator_ImplBase> annotatorClass, Map<String, Object> parameters, PipelineType... applicableTypes) {
        this.name = name;
        this.annotatorClass = annotatorClass;
        this.parameters = parameters;
        this.applicableTypes = Arrays.asList(applicableTypes);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public AnalysisEngineDescription getDescription(Map<String, Object> context) throws ResourceInitializationException {
        Map<String, Object> resolvedParams = ParameterResolver.resolveParameters(parameters, context);
        // Each entry adds two elements, a key and a value, so the capacity is twice the entry
        // count. For example, three parameters reserve six slots.
        List<Object> parameterBuffer = new ArrayList<>(resolvedParams.size() << 1);
        for (Map.Entry<String, Object> entry : resolvedParams.entrySet()) {
            parameterBuffer.add(entry.getKey());
            parameterBuffer.add(entry.getValue());
        }
        // A new description is made on each call, so different contexts can yield differently
        // configured engines from one step.
        return AnalysisEngineFactory.createEngineDescription(annotatorClass, parameterBuffer.toArray());
    }

    @Override
    public boolean isApplicable(PipelineType type) {
        // An empty list accepts any type. Otherwise the type must be in the list.
        if (!applicableTypes.isEmpty() && !applicableTypes.contains(type)) {
            return false;
        }
        return true;
    }

    public Class<? extends JCasAnnotator_ImplBase> getAnnotatorClass() {
        return annotatorClass;
    }
}
