package com.dorsadex.vds.sdk.hpo.score;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.hpo.ScoreFunction;

/**
 * Hyperparameter search score: mean squared error of the scores. The training converts it to its evaluation
 * score.
 */
@Api
@Experimental
public class MseScoreFunction implements ScoreFunction {
}
