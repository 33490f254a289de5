/*
 * Builds a TotalCorrectCountScore from an SDK description, passing the description's excluded
 * labels as the classes the score leaves out.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo.score;

import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.TotalCorrectCountScore;
import com.dorsadex.vds.sdk.hpo.score.TotalCorrectCountScoreFunction;

import java.util.Set;

public class TotalCorrectCountScoreConverter implements ScoreFunctionConverter<TotalCorrectCountScoreFunction> {

    @Override
    public ScoreFunction convert(TotalCorrectCountScoreFunction scoreFunction) {
        Set<String> excludedClasses = scoreFunction.getExcludedLabels();
        // The set is copied into an array in the set's iteration order. An empty set gives an
        // empty array, which excludes nothing.
        return new TotalCorrectCountScore(excludedClasses.toArray(new String[excludedClasses.size()]));
    }

    @Override
    public Class<TotalCorrectCountScoreFunction> getConvertableClass() {
        return TotalCorrectCountScoreFunction.class;
    }
}
