/*
 * Loads a LibLinear classifier from a jar together with its weight table and, for each document,
 * records the weight of every known feature toward every outcome. addStatisticToFeatures gathers
 * these statistics in a concurrent map keyed by document id. updateOutcome and
 * getAndRemoveFeaturesStatisticsFromService look that entry up and throw NullPointerException if
 * no features were added for the id first. getClassificationFeatureStatistics then splits a
 * document's statistics by outcome, trims each list with the inherited sorting method and marks
 * the outcome the document received.
 */
package com.dorsadex.nlp.uima.util.statistics;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.mlbridge.ml.classifier.factory.JarClassifierFactory;
import com.dorsadex.mlbridge.ml.codec.outcome.impl.StringToIntegerOutcomeEncoder;
import com.dorsadex.nlp.uima.liblinear.LibLinearStringOutcomeClassifier;
import com.dorsadex.nlp.uima.util.ModelWeightsToFeatureNameConnector;
import com.dorsadex.vds.nlp.component.explanation.statistics.ClassificationFeatureStatistics;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class ClassificationLiblinearFeatureImportanceService extends BaseClassificationFeatureImportanceService {

    /**
     * An entry lives from the first addStatisticToFeatures call for a document until
     * getAndRemoveFeaturesStatisticsFromService removes it.
     */
    private final ConcurrentMap<String, DocumentStatistics> documentIdToDocumentStatistics = new ConcurrentHashMap<>();

    private Classifier<String> classifier;
    /**
     * There is one map per encoded feature index, from outcome to weight; encoded feature names
     * are one-based numbers, so the name "1" reads index 0.
     */
    private final List<Map<String, Double>> modelWeights;

    public ClassificationLiblinearFeatureImportanceService(String classifierJarPath) {
        // The classifier must be loaded first, because the weights are read from it.
        loadClassifier(classifierJarPath);
        this.modelWeights = loadModelWeights();
    }

    /**
     * For each distinct feature name of every extractor, looks up the encoded feature
     * and records its weight for every outcome.
     */
    @Override
    public void addStatisticToFeatures(Map<FeatureExtractor<?>, Collection<Feature>> featureExtractorFeatureMap, String docId) {
        // putIfAbsent followed by get makes calls for the same document share one
        // DocumentStatistics instead of replacing it.
        documentIdToDocumentStatistics.putIfAbsent(docId, new DocumentStatistics(docId));
        DocumentStatistics documentStatistics = documentIdToDocumentStatistics.get(docId);
        featureExtractorFeatureMap.forEach((extractor, features) -> {
            features.stream()
                    .map(Feature::getName)
                    .distinct()
                    .forEach(featureName -> {
                        // The hash, not the encoded name, groups statistics inside
                        // DocumentStatistics.
                        long featureNameHash = FeatureExtractorHashUtils.generateHash(featureName);
                        String encodeFeatureName = classifier.getFeatureEncoder().encodeFeatureName(featureName);
                        // Features the model's encoder does not know come back null and are
                        // skipped.
                        if (Objects.nonNull(encodeFeatureName)) {
                            Map<String, Double> outcomeWeigh = modelWeights.get(Integer.parseInt(encodeFeatureName) - 1);
                            // One statistic per outcome is added, so a known feature in a model
                            // with three outcomes adds three entries under its hash.
                            outcomeWeigh.forEach((k, v) -> {
                                ClassificationFeatureStatistics featureStatistics = new ClassificationFeatureStatistics.ClassificationBuilder()
                                        .featureExtractorId(extractor.getClass().getName())
                                        .featureNameHash(featureNameHash)
                                        .featureName(featureName)
                                        .weight(v)
                                        .outcome(k)
                                        .build();
                                documentStatistics.addFeatureStatistic(featureNameHash, featureStatistics);
                            });

                        }
                    });
        });
    }

    @Override
    public void updateOutcome(String outcome, String docId) {
        // Throws NullPointerException if no statistics were added for docId.
        documentIdToDocumentStatistics.get(docId).setOutcome(outcome);
    }

    public ConcurrentMap<String, DocumentStatistics> getDocumentIdToDocumentStatistics() {
        return documentIdToDocumentStatistics;
    }

    /**
     * The outcome is read from the document, replacing any value set by updateOutcome. The entry
     * is removed, so later additions for the same id start empty.
     */
    public DocumentStatistics getAndRemoveFeaturesStatisticsFromService(ClassificationDocument document) {
        String outcomeFromDocument = getOutcomeFromDocument(document);
        String docId = document.getId();
        DocumentStatistics documentStatistics = documentIdToDocumentStatistics.get(docId);
        documentStatistics.setOutcome(outcomeFromDocument);
        documentIdToDocumentStatistics.remove(docId);
        return documentStatistics;
    }

    /**
     * Each outcome the encoder knows gets a list, which is empty if no feature has a weight for
     * it. The document's own outcome is stored under its name plus "_extracted": with outcomes
     * spam and ham and a document labelled spam, the keys are "spam_extracted" and "ham".
     */
    public Map<String, List<ClassificationFeatureStatistics>> getClassificationFeatureStatistics(DocumentStatistics statistics) {

        Map<String, List<ClassificationFeatureStatistics>> result = new HashMap<>();
        // The cast requires the classifier's outcome encoder to be a
        // StringToIntegerOutcomeEncoder.
        StringToIntegerOutcomeEncoder encoder = (StringToIntegerOutcomeEncoder) classifier.
                getOutcomeEncoder();
        for (String outcome : encoder.getOutcomeMap().keySet()){
            List<ClassificationFeatureStatistics> outcomeFeatures = statistics.getFeatureHashToFeatureStatistics()
                    .values()
                    .stream()
                    .flatMap(Collection::stream)
                    .filter(featureStatistic -> featureStatistic.getOutcome().equals(outcome))
                    .collect(Collectors.toList());

            // featureImportanceCount is applied per sign, so each list keeps up to that many
            // positive and that many negative features.
            outcomeFeatures = sortFeaturesStatisticByWeightsAndLimitCount(outcomeFeatures, featureImportanceCount);
            String outcomeName = outcome;
            if (outcomeName.equals(statistics.getOutcome())) {
                outcomeName = outcomeName + "_extracted";
            }
            result.put(outcomeName, outcomeFeatures);

        }

        return result;

    }

    private void loadClassifier(String classifierJarPath) {
        JarClassifierFactory classifierFactory = new JarClassifierFactory();
        classifierFactory.setClassifierJarPath(classifierJarPath);
        try {
            this.classifier = classifierFactory.createClassifier();
        } catch (IOException e) {
            // A failed jar load surfaces from the constructor as an SdkException.
            throw new SdkException(e);
        }
    }

    /**
     * Reads the classifier's weights: one map per encoded feature index,
     * keyed by outcome with the weight as value.
     */
    private List<Map<String, Double>> loadModelWeights() {
        ModelWeightsToFeatureNameConnector connector = new ModelWeightsToFeatureNameConnector();
       // The cast requires a LibLinearStringOutcomeClassifier; any other classifier type fails
       // with ClassCastException.
       return connector.readModelWeights((LibLinearStringOutcomeClassifier) classifier);
    }

    /**
     * Per-document container for the assigned outcome and for statistics grouped by feature-name
     * hash. One hash collects an entry per outcome and per extractor that produced the name.
     */
    public static class DocumentStatistics {
        private String documentId;
        private String outcome;
        private Map<Long, Collection<ClassificationFeatureStatistics>> featureHashToFeatureStatistics;

        public DocumentStatistics(String documentId) {
            this.documentId = documentId;
            featureHashToFeatureStatistics = new HashMap<>();
        }

        public void addFeatureStatistic(Long featureHash, ClassificationFeatureStatistics featureStatistics) {
            // The list for a hash is created on first use, and later statistics with the same hash
            // are appended to it.
            featureHashToFeatureStatistics.putIfAbsent(featureHash, new ArrayList<>());
            Collection<ClassificationFeatureStatistics> statisticsForHash = featureHashToFeatureStatistics.get(featureHash);
            statisticsForHash.add(featureStatistics);
        }

        public String getDocumentId() {
            return documentId;
        }

        public void setDocumentId(String documentId) {
            this.documentId = documentId;
        }

        public Map<Long, Collection<ClassificationFeatureStatistics>> getFeatureHashToFeatureStatistics() {
            return featureHashToFeatureStatistics;
        }

        public void setFeatureHashToFeatureStatistics(Map<Long, Collection<ClassificationFeatureStatistics>> featureHashToFeatureStatistics) {
            this.featureHashToFeatureStatistics = featureHashToFeatureStatistics;
        }

        public String getOutcome() {
            return outcome;
        }

        public void setOutcome(String outcome) {
            this.outcome = outcome;
        }
    }

}
