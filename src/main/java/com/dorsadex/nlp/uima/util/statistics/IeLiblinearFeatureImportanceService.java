/*
 * Records which features pushed each token of an information extraction classifier, loaded from a
 * jar, toward its predicted label. The predicted label is the outcome with the largest absolute
 * score, and tokens whose label is "O" are skipped. For every other token, each feature the model
 * knows yields a statistic holding the token's text and offsets and the feature's weight for that
 * outcome. These statistics are appended to a list kept per document id in a concurrent map.
 * getAndRemoveFeaturesStatisticsFromService removes a document's list and returns it sorted and
 * trimmed by the inherited method.
 */
package com.dorsadex.nlp.uima.util.statistics;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.mlbridge.ml.classifier.factory.JarClassifierFactory;
import com.dorsadex.nlp.uima.liblinear.LibLinearStringOutcomeClassifier;
import com.dorsadex.nlp.uima.util.ModelWeightsToFeatureNameConnector;
import com.dorsadex.vds.nlp.component.explanation.statistics.IeFeatureStatistics;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class IeLiblinearFeatureImportanceService extends BaseWeightedFeatureImportanceService {

    /**
     * A list is created at the first recorded token of a document and removed when that document
     * is collected.
     */
    private final ConcurrentMap<String, List<IeFeatureStatistics>> documentIdToFeaturesStatistics = new ConcurrentHashMap<>();

    private Classifier<String> classifier;
    /**
     * Indexed by encoded feature number minus one; each map gives the weight for each outcome.
     */
    private final List<Map<String, Double>> modelWeights;


    public IeLiblinearFeatureImportanceService(String classifierJarPath) {
        loadClassifier(classifierJarPath);
        this.modelWeights = loadModelWeights();
    }

    public ConcurrentMap<String, List<IeFeatureStatistics>> getDocumentIdToFeaturesStatistics() {
        return documentIdToFeaturesStatistics;
    }

    /**
     * Records feature statistics for the outcome with the largest absolute score, unless it is "O".
     */
    public void addStatisticsToFeatures(Map<FeatureExtractor<?>, Collection<Feature>> featureExtractorFeatureMap,
                                        Token token,
                                        Map<String, Double> outcomeScores,
                                        String documentId) {
        // For scores {O: 0.2, B-PER: -0.9} the top outcome is B-PER, because the magnitude counts,
        // not the sign.
        String outcome = getTopOutcome(outcomeScores);

        // Tokens predicted as "O" add nothing and do not create a list for the document.
        if (outcome.equals("O")) {
            return;
        }
        addStatisticsToFeatures(featureExtractorFeatureMap, token, documentId, outcome);
    }

    public List<IeFeatureStatistics> getAndRemoveFeaturesStatisticsFromService(Document document) {
        String docId = document.getId();
        // If no token of the document was recorded, result is null; the sorting method catches the
        // resulting exception, logs an error and returns an empty list.
        List<IeFeatureStatistics> result = documentIdToFeaturesStatistics.get(docId);
        documentIdToFeaturesStatistics.remove(docId);
        return sortFeaturesStatisticByWeightsAndLimitCount(result, featureImportanceCount);
    }

    /**
     * Records statistics for an outcome the caller chooses, without looking at any scores.
     */
    public void addStatisticsToFeatures(Map<FeatureExtractor<?>, Collection<Feature>> featureExtractorFeatureMap,
                                        Token token,
                                        String docId,
                                        String outcome) {
        documentIdToFeaturesStatistics.putIfAbsent(docId, new ArrayList<>());
        List<IeFeatureStatistics> documentStatistics = documentIdToFeaturesStatistics.get(docId);
        featureExtractorFeatureMap.forEach((extractor, features) -> {
            features.stream()
                    .map(Feature::getName)
                    .distinct()
                    .forEach(featureName -> {
                        long featureNameHash = FeatureExtractorHashUtils.generateHash(featureName);
                        String encodeFeatureName = classifier.getFeatureEncoder().encodeFeatureName(featureName);
                        // Each distinct name per extractor is looked up, and names for which the
                        // encoder returns null are skipped.
                        if (Objects.nonNull(encodeFeatureName)) {
                            // Only the weight toward the chosen outcome is stored, so each known
                            // feature adds one statistic per token.
                            Map<String, Double> outcomeWeigh = modelWeights.get(Integer.parseInt(encodeFeatureName) - 1);
                            IeFeatureStatistics featureStatistics = new IeFeatureStatistics.IeBuilder()
                                    .tokenText(token.getText())
                                    .tokenBeginPosition(token.getBegin())
                                    .tokenEndPosition(token.getEnd())
                                    .featureExtractorId(extractor.getClass().getName())
                                    .featureNameHash(featureNameHash)
                                    .featureName(featureName)
                                    .outcome(outcome)
                                    .weight(outcomeWeigh.get(outcome))
                                    .build();
                            documentStatistics.add(featureStatistics);
                        }
                    });
        });
    }

    /**
     * An empty score map makes get(0) throw IndexOutOfBoundsException; because the sort is stable,
     * ties are settled by the map's iteration order.
     */
    private static String getTopOutcome(Map<String, Double> outcomeScores) {
        return outcomeScores.entrySet().stream()
                // sort by descending absolute score
                .sorted(Comparator.comparingDouble(entry -> -Math.abs(entry.getValue())))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList())
                .get(0);
    }

    private List<Map<String, Double>> loadModelWeights() {
        ModelWeightsToFeatureNameConnector connector = new ModelWeightsToFeatureNameConnector();
        // Requires the loaded classifier to be a LibLinearStringOutcomeClassifier.
        return connector.readModelWeights((LibLinearStringOutcomeClassifier) classifier);
    }

    /**
     * Any IOException from loading the jar is rethrown as SdkException, so construction fails.
     */
    private void loadClassifier(String classifierJarPath) {
        JarClassifierFactory classifierFactory = new JarClassifierFactory();
        classifierFactory.setClassifierJarPath(classifierJarPath);
        try {
            this.classifier = classifierFactory.createClassifier();
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }


}
