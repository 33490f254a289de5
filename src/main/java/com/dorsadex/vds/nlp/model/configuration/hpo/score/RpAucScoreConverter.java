/*
 * Maps an SDK AUC-PR score description to the optimizer's RpAucScore. The description's content is
 * ignored, and getConvertableClass reports the SDK type this converter accepts.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo.score;

import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.RpAucScore;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction;
import com.dorsadex.vds.sdk.hpo.score.AucPrScoreFunction;

public class RpAucScoreConverter implements ScoreFunctionConverter<AucPrScoreFunction> {

    @Override
    public ScoreFunction convert(AucPrScoreFunction scoreFunction) {
        return new RpAucScore();
    }

    @Override
    public Class<AucPrScoreFunction> getConvertableClass() {
        return AucPrScoreFunction.class;
    }
}
