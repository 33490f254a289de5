/*
 * Wraps an optimizer score function so the same object also fits the SDK ScoreFunction type. Its
 * one score method passes the result file straight to the wrapped function and returns that value.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo.score;

import com.dorsadex.vds.sdk.api.hpo.ScoreFunction;

import java.io.File;
import java.util.Objects;

public class ScoreFunctionAdapter implements ScoreFunction, com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction {
    private com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction scoreFunction;

    public ScoreFunctionAdapter(com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction scoreFunction) {
        // Failing here at construction means score never runs against a null delegate.
        Objects.requireNonNull(scoreFunction, "Score function must not be null.");
        this.scoreFunction = scoreFunction;
    }

    @Override
    public Double score(File result) {
        return scoreFunction.score(result);
    }

}
