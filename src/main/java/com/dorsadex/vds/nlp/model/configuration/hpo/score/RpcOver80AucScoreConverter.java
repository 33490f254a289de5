/*
 * Maps the SDK AUC-PR-over-80 score description to the optimizer's RpcOver80AucScore. No field of
 * the description is read, and getConvertableClass reports the SDK type this converter accepts.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo.score;

import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.RpcOver80AucScore;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction;
import com.dorsadex.vds.sdk.hpo.score.AucPrOver80ScoreFunction;

public class RpcOver80AucScoreConverter implements ScoreFunctionConverter<AucPrOver80ScoreFunction> {

    @Override
    public ScoreFunction convert(AucPrOver80ScoreFunction scoreFunction) {
        return new RpcOver80AucScore();
    }

    @Override
    public Class<AucPrOver80ScoreFunction> getConvertableClass() {
        return AucPrOver80ScoreFunction.class;
    }
}
