/*
 * Collects an annotator class, an optional name and a parameter map, then turns them into a
 * uimaFIT analysis engine description when build is called. Parameters can be added in a chain,
 * and each build call reads the map as it stands at that moment. The name is only stored and
 * returned; build never reads it.
 */
package com.dorsadex.nlp.uima.api.component;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;

public class DescriptionBuilder<T extends AnalysisComponent> {
    private Class<T> annotatorClass;
    private String name;
    /**
     * A HashMap, so the order of the parameter pairs is unspecified, and adding a key again
     * replaces its earlier value.
     */
    private Map<String, Object> params = new HashMap<String, Object>();

    public DescriptionBuilder(Class<T> annotatorClass) {
        this(annotatorClass, null);
    }

    public DescriptionBuilder(Class<T> annotatorClass, String name) {
        this.annotatorClass = annotatorClass;
        this.name = name;
    }

    public Class<T> getAnnotatorClass() {
        return annotatorClass;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Returns this so calls can be chained. The return type is raw, so a chain loses the type
     * argument T.
     */
    public DescriptionBuilder addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public AnalysisEngineDescription build() throws ResourceInitializationException {
        // Passes a null type system, which selects the factory overload that takes no type system.
        return build(null);
    }

    public AnalysisEngineDescription build(TypeSystemDescription typeSystem) throws ResourceInitializationException {
        // Flattens the entries into alternating key and value items, the form uimaFIT expects. For
        // example, {"a"→1, "b"→2} becomes ["a", 1, "b", 2], with the pair order unspecified.
        Object[] args = params.entrySet().stream()
                .flatMap((entry) -> Stream.of(entry.getKey(), entry.getValue()))
                .toArray();
        // Picks the factory overload according to whether a type system was given.
        if (typeSystem != null) {
            return AnalysisEngineFactory.createEngineDescription(annotatorClass, typeSystem, args);
        }
        return AnalysisEngineFactory.createEngineDescription(annotatorClass, args);
    }
}
