/*
 * Shared base for classifiers. It holds the features encoder and the outcome encoder given at
 * construction and returns them through the Classifier getters, leaving score to subclasses.
 */
package com.dorsadex.mlbridge.ml.classifier;

import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;

public abstract class BaseClassifier<ENCODED_FEATURES_TYPE, OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> implements Classifier<OUTCOME_TYPE> {

    /**
     * These fields are protected, so subclasses can read or replace the encoders. The constructor
     * stores whatever it gets, including null.
     */
    protected FeaturesEncoder<ENCODED_FEATURES_TYPE> featuresEncoder;
    protected OutcomeEncoder<OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> outcomeEncoder;

    public BaseClassifier(FeaturesEncoder<ENCODED_FEATURES_TYPE> featuresEncoder,
                          OutcomeEncoder<OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> outcomeEncoder) {
        this.featuresEncoder = featuresEncoder;
        this.outcomeEncoder = outcomeEncoder;
    }

    public FeaturesEncoder<ENCODED_FEATURES_TYPE> getFeatureEncoder() {
        return featuresEncoder;
    }

    public OutcomeEncoder<OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> getOutcomeEncoder() {
        return outcomeEncoder;
    }

}
