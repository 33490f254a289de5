/*
 * Converts one SDK score description type T into an optimizer score function, and
 * getConvertableClass names T.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo.score;

import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction;

public interface ScoreFunctionConverter<T extends com.dorsadex.vds.sdk.api.hpo.ScoreFunction> {
    ScoreFunction convert(T scoreFunction);

    Class<T> getConvertableClass();
}
