/*
 * Holds one focus annotation together with the features each extractor produced for it. add drops
 * null features, features with null values and blank-valued features, then stores the rest under
 * that extractor, replacing any earlier entry for it. getAllFeatures flattens every entry into one
 * list.
 */
package com.dorsadex.nlp.uima.feature.executor;

import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Structure for passing feature extraction results to consumer.
 * Also contains reference to used annotation.
 */
public class FocusFeatures {

    private Annotation focusAnnotation;

    /**
     * Keys are compared by reference, so two extractors that are equal but distinct objects still
     * get separate entries.
     */
    private Map<FeatureExtractor, Collection<Feature>> featureMap = new IdentityHashMap<>();

    public FocusFeatures(Annotation focusAnnotation) {
        this.focusAnnotation = focusAnnotation;
    }

    public void add(FeatureExtractor extractor, Collection<Feature> features) {
        //collecting all not-empty features
        Set<Feature> extractedFeatures = features.stream()
                .filter(f -> f != null && f.getValue() != null && StringUtils.isNotBlank(f.getValue().toString()))
                .collect(Collectors.toSet());
        // The features are collected into a Set, so equal features from one extractor collapse
        // into one entry.
        featureMap.put(extractor, extractedFeatures);
    }

    public Annotation getFocusAnnotation() {
        return focusAnnotation;
    }

    public List<Feature> getAllFeatures() {
        return featureMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public Map<FeatureExtractor, Collection<Feature>> getExtractorFeatures() {
        // Returns the live map, so changes made by a caller change this object.
        return featureMap;
    }
}
