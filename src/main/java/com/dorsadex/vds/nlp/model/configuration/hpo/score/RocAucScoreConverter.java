/*
 * Maps an SDK AUC-ROC score description to the optimizer's RocAucScore. The description's content
 * is ignored, and getConvertableClass reports the SDK type this converter accepts.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo.score;

import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.RocAucScore;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction;
import com.dorsadex.vds.sdk.hpo.score.AucRocScoreFunction;

public class RocAucScoreConverter implements ScoreFunctionConverter<AucRocScoreFunction> {

    @Override
    public ScoreFunction convert(AucRocScoreFunction scoreFunction) {
        return new RocAucScore();
    }

    @Override
    public Class<AucRocScoreFunction> getConvertableClass() {
        return AucRocScoreFunction.class;
    }
}
