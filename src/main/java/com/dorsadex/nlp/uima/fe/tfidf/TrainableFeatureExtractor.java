/*
 * Contract for extractors trained on outcome-labelled instances, whose learned state is written to
 * and read back from a URI.
 */
package com.dorsadex.nlp.uima.fe.tfidf;

import com.dorsadex.mlbridge.instance.Instance;

import java.io.IOException;
import java.net.URI;

public interface TrainableFeatureExtractor<OUTCOME_T> {

    void train(Iterable<Instance<OUTCOME_T>> elements);

    void save(URI storeTo) throws IOException;

    void load(URI readFrom) throws IOException;
}
