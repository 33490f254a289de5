package com.dorsadex.mlbridge.ml;

import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.util.List;
import java.util.Map;

/**
 * Used for making classification decisions based on provided features.
 *
 * @param <O> type of the outcome (e.g. String)
 */
public interface Classifier<O> {

    /**
     * Compute `distribution` over labels (not probability distribution).
     *
     * @param features a collection of {@link Feature}s to classify
     *
     * @return a distribution over all members of `labelDomain`.
     */
    Map<O, Double> score(List<Feature> features);

    /**
     * Exposes the encoder that turns features into the classifier's input form, so callers can
     * encode features the same way.
     */
    FeaturesEncoder<?> getFeatureEncoder();

    /**
     * Exposes the encoder that maps outcomes to and from their encoded form.
     */
    OutcomeEncoder<?, ?> getOutcomeEncoder();

}
