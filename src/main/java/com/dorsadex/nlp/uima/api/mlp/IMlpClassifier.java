/*
 * Contract for a model that learns from scored Parameters through train and then predicts a score
 * for new Parameters.
 */
package com.dorsadex.nlp.uima.api.mlp;

import com.dorsadex.nlp.uima.api.hpo.model.Parameters;

import java.util.Collection;

public interface IMlpClassifier {

    void train(Collection<Parameters> instances);

    double classify(Parameters parameters); // expected performance
}
