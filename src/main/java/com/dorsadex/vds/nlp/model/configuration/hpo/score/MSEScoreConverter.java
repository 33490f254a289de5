/*
 * Maps an SDK mean-squared-error score description to the optimizer's MSEScore. Nothing in the
 * description is read, so each call returns a new MSEScore.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo.score;

import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.MSEScore;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction;
import com.dorsadex.vds.sdk.hpo.score.MseScoreFunction;

public class MSEScoreConverter implements ScoreFunctionConverter<MseScoreFunction> {

    @Override
    public ScoreFunction convert(MseScoreFunction scoreFunction) {
        return new MSEScore();
    }

    @Override
    public Class<MseScoreFunction> getConvertableClass() {
        return MseScoreFunction.class;
    }
}
