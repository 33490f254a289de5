/*
 * Classifier contract for parameter grids: whether one is available, its combinations as strings,
 * and each paired with an explanation.
 */
package com.dorsadex.vds.sdk.api.ml;

import com.dorsadex.vds.sdk.api.nlp.classifier.ParametersCombinationDefinition;

import java.util.Collection;
import java.util.List;

public interface ParamGridClassifier extends Classifier {
    boolean isParamGridAvailable();
    Collection<String> getParamGridCombinations();
    List<ParametersCombinationDefinition> getParamGridCombinationsWithExplanation();
}
