/*
 * Turns a feature list into a per-class score map with a loaded LIBLINEAR model. The features
 * encoder turns the features into a FeatureNode array, Linear.predictValues yields decision
 * values, and the outcome encoder decodes each numeric label back to its outcome name.
 */
package com.dorsadex.nlp.uima.liblinear;

import com.dorsadex.mlbridge.ml.classifier.BaseClassifier;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import de.bwaldvogel.liblinear.FeatureNode;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scores instances with a trained LIBLINEAR model: the decision value of every class, keyed by
 * the decoded outcome name.
 */
public class LibLinearStringOutcomeClassifier extends BaseClassifier<FeatureNode[], String, Integer> {

    private final Model model;

    public LibLinearStringOutcomeClassifier(FeaturesEncoder<FeatureNode[]> featuresEncoder,
                                            OutcomeEncoder<String, Integer> outcomeEncoder, Model model) {
        super(featuresEncoder, outcomeEncoder);
        this.model = model;
    }

    public Model getModel() {
        return model;
    }

    @Override
    public Map<String, Double> score(List<Feature> features) {
        FeatureNode[] encodedFeatures = featuresEncoder.encodeAll(features);
        int[] labels = model.getLabels();
        // Sized to the class count because Linear.predictValues writes into this array; for a
        // two-class model only the first slot is filled.
        double[] decisionValues = new double[model.getNrClass()];
        Linear.predictValues(model, encodedFeatures, decisionValues);

        // LinkedHashMap keeps the result in the order of model.getLabels().
        Map<String, Double> scores = new LinkedHashMap<>();
        if (labels.length == 2) {
            // a binary model has one decision value, for the first label
            scores.put(outcomeEncoder.decode(labels[0]), decisionValues[0]);
            // The second label gets the negated value, so a decision value of 0.7 yields 0.7 for
            // labels[0] and -0.7 for labels[1].
            scores.put(outcomeEncoder.decode(labels[1]), -decisionValues[0]);
        } else {
            for (int i = 0; i < labels.length; i++) {
                scores.put(outcomeEncoder.decode(labels[i]), decisionValues[i]);
            }
        }
        return scores;
    }
}
