/*
 * Scores a parameter set by scaling its hash code into the range 0 to 1, and ignores training
 * data.
 */
package com.dorsadex.vds.hpo.classifier;

import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.mlp.IMlpClassifier;

import java.util.Collection;

public class RandomClassifer implements IMlpClassifier {
    @Override
    public void train(Collection<Parameters> parameters) {

    }

    @Override
    public double classify(Parameters parameters) {
        // Shifting by Integer.MIN_VALUE maps MIN_VALUE to 0, MAX_VALUE to 1 and 0 to about 0.5.
        return  ((double)parameters.hashCode() - Integer.MIN_VALUE) / ((double)Integer.MAX_VALUE - Integer.MIN_VALUE);
    }
}
