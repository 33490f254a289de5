package com.dorsadex.vds.sdk.hpo.score;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.hpo.ScoreFunction;

/**
 * Hyperparameter search score: area under the precision-recall curve. The training converts it to its evaluation
 * score.
 */
@Api
@Experimental
public class AucPrScoreFunction implements ScoreFunction {
}
