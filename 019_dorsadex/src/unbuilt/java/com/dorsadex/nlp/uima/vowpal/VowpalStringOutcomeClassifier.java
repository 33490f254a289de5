/*
 * Classifies by rebuilding a Vowpal Wabbit input line from ClearTK features and scoring it with
 * the wrapped VWClassifier. The integer outcome codes in the result are mapped back to labels with
 * the outcome encoder. classify picks the highest-scoring label from the map that score returns. A
 * ready-made VW line can also be scored directly.
 */
package com.dorsadex.nlp.uima.vowpal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.encoder.CleartkEncoderException;
import org.cleartk.ml.encoder.features.FeaturesEncoder;
import org.cleartk.ml.encoder.features.NameNumber;
import org.cleartk.ml.encoder.outcome.OutcomeEncoder;
import org.cleartk.ml.jar.Classifier_ImplBase;

public class VowpalStringOutcomeClassifier extends Classifier_ImplBase<List<NameNumber>, String, Integer> {

    public static final String MODEL_NAME = "model.vw";

    private final VWClassifier classifier;

    public VowpalStringOutcomeClassifier(VWClassifier classifier, OutcomeEncoder<String, Integer> outcomeEncoder, FeaturesEncoder<List<NameNumber>> featuresEncoder) {
        super(featuresEncoder, outcomeEncoder);
        this.classifier = classifier;
    }

    public String classify(String instance) throws CleartkProcessingException {
        return getBestOutcome(this.score(instance));
    }

    @Override
    public String classify(List<org.cleartk.ml.Feature> featuresList) throws CleartkProcessingException {
        return getBestOutcome(this.score(featuresList));
    }

    @Override
    public Map<String, Double> score(List<org.cleartk.ml.Feature> features) throws CleartkProcessingException {
        List<NameNumber> numbers = featuresEncoder.encodeAll(features);
        // Features follow the same rules as in the data writer, but numbers are written with
        // toString. For example, tok_run=1 and len=3 give "1 | tok_run len:3" when escaping leaves
        // the names unchanged.
        StringBuilder sb = new StringBuilder("1 |");

        for (NameNumber feature : numbers) {
            if (feature.number == null || VowpalUtils.isEqualsToOne(feature.number.doubleValue())) {
                sb.append(' ').append(feature.name);
            } else if (!VowpalUtils.isEqualsToZero(feature.number.doubleValue())) {
                sb.append(' ').append(feature.name).append(':').append(feature.number.toString());
            }
        }

        return score(sb.toString());
    }

    /**
     * Get scores
     *
     * @param instance Instance in VW format.
     * @return outcome -> score
     */
    public Map<String, Double> score(String instance) throws CleartkProcessingException {
        // Keys are integer outcome codes, which are decoded to labels here; the scores pass
        // through unchanged.
        Map<Integer, Double> rawScore = classifier.score(instance);

        Map<String, Double> scores = new HashMap<>();
        for (Map.Entry<Integer, Double> entry : rawScore.entrySet()) {
            scores.put(outcomeEncoder.decode(entry.getKey()), entry.getValue());
        }
        return scores;
    }

    public String decodeOutcome(int e) throws CleartkEncoderException {
        return outcomeEncoder.decode(e);
    }

    /**
     * @param outcomeScores outcome -> probability score
     * @return the outcome with the highest score, or an empty string if there is none
     */
    private static String getBestOutcome(Map<String, Double> outcomeScores) {
        double topScore = Double.NEGATIVE_INFINITY;
        String topOutcome = "";
        for (String key : outcomeScores.keySet()) {
            Double score = outcomeScores.get(key);
            // Strict comparison keeps the first of tied scores in the map's iteration order. For
            // example, {A=0.2, B=0.7} gives B, and an empty map gives the empty string.
            if (score > topScore) {
                topScore = score;
                topOutcome = key;
            }
        }
        return topOutcome;
    }

}
