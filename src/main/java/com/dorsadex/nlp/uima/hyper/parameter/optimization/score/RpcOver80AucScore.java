/*
 * Scores by the RPC_OVER_80_AUC column, using the OVERALL row or else the mean.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import java.io.File;

public final class RpcOver80AucScore implements ScoreFunction {

  @Override
  public final Double score(File predict) {
    return CalculateScoreUtil.scoreFromFile(predict, "RPC_OVER_80_AUC");
  }
}
