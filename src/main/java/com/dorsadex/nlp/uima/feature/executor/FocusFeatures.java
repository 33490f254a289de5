/*
 * Collects the features that each extractor produced for one focus annotation, keyed by extractor
 * object identity rather than equals. add drops null, null-valued and blank-valued features, sorts
 * the rest by name and stores them under the extractor. getAllFeatures then merges every stored
 * collection into one list sorted by name.
 */
package com.dorsadex.nlp.uima.feature.executor;

import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Class which aggregate features created by extractors for the certain {@link #focusAnnotation}
 */
public class FocusFeatures {

    private Annotation focusAnnotation;
    private Map<FeatureExtractor, Collection<Feature>> featureMap;

    public FocusFeatures(Annotation focusAnnotation) {
        // With an IdentityHashMap, two extractors that are equal but distinct objects keep
        // separate entries. Calling add again with the same instance replaces its earlier
        // features.
        this.featureMap = new IdentityHashMap<>();
        this.focusAnnotation = focusAnnotation;
    }

    /**
     * Add features created by the given extractor. Filters out features with null or blank values
     * @param extractor
     * @param features
     */
    public void add(FeatureExtractor extractor, Collection<Feature> features) {
        Set<Feature> filtered = features
                .stream()
                .filter(f -> {
                    if (f == null) return false;
                    if (f.getValue() == null) return false;
                    // A value whose toString is empty or whitespace, such as "  ", is dropped just
                    // like a null value.
                    if (StringUtils.isBlank(f.getValue().toString())) return false;
                    return true;
                })
                .sorted(Comparator.comparing(Feature::getName))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        featureMap.put(extractor, filtered);
    }

    public Annotation getFocusAnnotation() {
        return focusAnnotation;
    }

    public List<Feature> getAllFeatures() {
        return featureMap
                .values()
                .stream()
                .flatMap(Collection::stream)
                .sorted(Comparator.comparing(Feature::getName))
                .collect(Collectors.toList());
    }

    public Map<FeatureExtractor, Collection<Feature>> getExtractorFeatures() {
        // Returns the internal map itself, so changes made by callers change this object.
        return featureMap;
    }
}
