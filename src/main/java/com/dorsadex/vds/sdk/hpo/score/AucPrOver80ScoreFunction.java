package com.dorsadex.vds.sdk.hpo.score;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.hpo.ScoreFunction;

/**
 * Hyperparameter search score: area under the precision-recall curve, over recalls of 80% and more. The training converts it to its evaluation
 * score.
 */
@Api
@Experimental
public class AucPrOver80ScoreFunction implements ScoreFunction {
}
