package com.dorsadex.mlbridge.ml.codec.features;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * <p>Encodes a set of {@link com.dorsadex.vds.sdk.api.nlp.fe.Feature}s
 * into an encoded form.</p>
 *
 */
public interface FeaturesEncoder<ENCODED_FEATURES_TYPE> extends Serializable {

    /**
     * <p>Encodes an iterable of {@link com.dorsadex.vds.sdk.api.nlp.fe.Feature}s
     * into an encoded form.</p>
     *
     * @param features Iterable of features
     * @return An encoded representation of the features
     */
    ENCODED_FEATURES_TYPE encodeAll(Iterable<Feature> features);

    /**
     * <p>Finalizes the feature set,
     * usually by writing feature set information to disk.</p>
     *
     * @param destinationDir Destination directory in which to put the results
     * @throws IOException if the feature set information cannot be written
     */
    void finalizeFeatureSet(File destinationDir) throws IOException;

}
