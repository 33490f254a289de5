/*
 * Ties the unified feature encoder and the string outcome encoder to BaseClassifier;
 * UnifiedStringOutcomeClassifierBuilder.newClassifier creates it with the encoders that builder
 * holds.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.mlbridge.ml.classifier.BaseClassifier;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.util.List;
import java.util.Map;

/**
 * Классификатор для unified формата обучения. Метод score не реализован и возвращает null.
 */
public class UnifiedStringOutcomeClassifier extends BaseClassifier<List<UnifiedFeature>, String, String> {

    /**
     * Both encoders go straight to BaseClassifier, which keeps them.
     */
    public UnifiedStringOutcomeClassifier(FeaturesEncoder<List<UnifiedFeature>> featuresEncoder, OutcomeEncoder<String, String> outcomeEncoder) {
        super(featuresEncoder, outcomeEncoder);
    }

    @Override
    public Map<String, Double> score(List<Feature> features) {
        return null;
    }
}
