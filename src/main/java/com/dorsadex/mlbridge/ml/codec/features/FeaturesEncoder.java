/*
 * Contract for encoding Features into a model-specific form or into UnifiedEncodedFeature lists,
 * encoding single feature names, and writing feature-set artifacts to an output directory. It
 * extends Serializable, so implementations can be stored with Java serialization.
 */
package com.dorsadex.mlbridge.ml.codec.features;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.UnifiedEncodedFeature;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public interface FeaturesEncoder<ENCODED_FEATURES_TYPE> extends Serializable {

    ENCODED_FEATURES_TYPE encodeAll(Iterable<Feature> features);

    String encodeFeatureName(String featureName);

    void finalizeFeatureSet(File outputDir) throws IOException;

    List<UnifiedEncodedFeature> encodeUnifiedAll(Iterable<Feature> features);
}
