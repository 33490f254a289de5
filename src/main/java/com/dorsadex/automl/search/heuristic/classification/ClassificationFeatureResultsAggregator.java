/*
 * Every add updates three TreeMaps from one ClassificationFeResult: the document ids per class,
 * the list of values per feature hash and class, and the extractor id per feature hash. Getters
 * return live views or the stored objects rather than copies, and all keys iterate in sorted
 * order.
 */
package com.dorsadex.automl.search.heuristic.classification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Groups the feature results of the training documents by feature and class: which documents each
 * class has, which values each feature took per class, and which extractor made each feature.
 */
public class ClassificationFeatureResultsAggregator {

    private final Map<String, Set<String>> classDocuments = new TreeMap<>();
    private final Map<Long, Map<String, FeatureValues>> featureValues = new TreeMap<>();
    private final Map<Long, String> featureExtractors = new TreeMap<>();

    public ClassificationFeatureResultsAggregator addAll(Collection<ClassificationFeResult> feResults) {
        feResults.forEach(this::add);
        return this;
    }

    public ClassificationFeatureResultsAggregator add(ClassificationFeResult feResult) {
        classDocuments.computeIfAbsent(feResult.getClassName(), className -> new HashSet<>())
                .add(feResult.getDocumentId());
        featureValues.computeIfAbsent(feResult.getFeatureNameHash(), hash -> new TreeMap<>())
                .computeIfAbsent(feResult.getClassName(), className -> new FeatureValues())
                .add(feResult.getFeatureValue());
        // A feature hash keeps the extractor id of the last result added for it.
        featureExtractors.put(feResult.getFeatureNameHash(), feResult.getFeatureExtractorId());
        return this;
    }

    public Set<String> getClasses() {
        return classDocuments.keySet();
    }

    public long getNumberOfDocuments() {
        // A document id listed under two classes is counted once per class, so one document in
        // classes A and B adds 2.
        return classDocuments.values().stream().mapToLong(Set::size).sum();
    }

    public long getNumberOfDocuments(String className) {
        Set<String> documents = classDocuments.get(className);
        return documents == null ? 0 : documents.size();
    }

    public Set<Long> getFeatureHashes() {
        return featureValues.keySet();
    }

    public String getComponentId(long featureHash) {
        return featureExtractors.get(featureHash);
    }

    public Map<String, FeatureValues> getFeatureValuesByFeatureName(long featureHash) {
        // An unknown hash gets a fresh empty map that is not stored, so writes to it are lost.
        return featureValues.getOrDefault(featureHash, new TreeMap<>());
    }

    public FeatureValues getFeatureValues(String className, long featureHash) {
        // Returns null when the feature never occurred in that class.
        return getFeatureValuesByFeatureName(featureHash).get(className);
    }

    /**
     * The classes in whose documents each feature occurs.
     */
    public Map<Long, List<String>> getFeatureToClassesMapping() {
        Map<Long, List<String>> mapping = new TreeMap<>();
        // Each class list is copied from a TreeMap key set, so it is sorted by class name.
        featureValues.forEach((featureHash, valuesPerClass) -> mapping.put(featureHash, new ArrayList<>(valuesPerClass.keySet())));
        return mapping;
    }

    public Collection<Long> findAllFeaturesForExtractors(Collection<String> extractorIds) {
        // Scans every feature and keeps ascending hash order in the result.
        return featureExtractors.entrySet().stream()
                .filter(entry -> extractorIds.contains(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }
}
