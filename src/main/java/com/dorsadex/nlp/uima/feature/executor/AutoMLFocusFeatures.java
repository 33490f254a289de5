/*
 * Collects the features that each extractor produced for one focus element. Extractors are keyed
 * by object identity, so two extractors that are equal but distinct instances keep separate
 * entries. add drops null features, sorts the rest by name and removes duplicates using Feature's
 * equals. getAllFeatures merges every extractor's features into one list sorted by name, and
 * duplicates across extractors are kept.
 */
package com.dorsadex.nlp.uima.feature.executor;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class AutoMLFocusFeatures {

    private Element focusElement;
    private Map<FeatureExtractor, Collection<Feature>> featureMap = new IdentityHashMap<>();

    public AutoMLFocusFeatures(Element focusElement) {
        this.focusElement = focusElement;
    }

    public void add(FeatureExtractor fe, Collection<Feature> features) {
        Set<Feature> extractedFeatures = features.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(Feature::getName))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // A second add for the same extractor instance replaces its earlier features.
        featureMap.put(fe, extractedFeatures);
    }

    @SuppressWarnings("unchecked")
    public <T extends Element> T getFocusElement() {
        // Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException at
        // the caller's assignment.
        return (T) focusElement;
    }

    @SuppressWarnings("WeakerAccess")
    public List<Feature> getAllFeatures() {
        return featureMap.values().stream()
                .flatMap(Collection::stream)
                .sorted(Comparator.comparing(Feature::getName))
                .collect(Collectors.toList());
    }

    public Map<FeatureExtractor, Collection<Feature>> getExtractorFeatures() {
        // Returns the live map, so any changes a caller makes show up in later getAllFeatures
        // results.
        return featureMap;
    }
}
