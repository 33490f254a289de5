/*
 * Scores by the ROC_AUC column, using the OVERALL row or else the mean.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import java.io.File;

public final class RocAucScore implements ScoreFunction {

  @Override
  public final Double score(File predict) {
    return CalculateScoreUtil.scoreFromFile(predict, "ROC_AUC");
  }
}
