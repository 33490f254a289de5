package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import java.io.File;

/**
 * An unreadable file gives 0.0 from scoreFromFile, so this returns 1.0.
 */
public final class MSEScore implements ScoreFunction {

  // Score function returns larger value (score) for more accurate results
  // CalculateScoreUtil.scoreFromFile returns MSE value which is less for more accurate results.
  // Because of that, we have to invert result returned by CalculateScoreUtil.scoreFromFile.
  @Override
  public final Double score(File predict) {
    return 1.0 - CalculateScoreUtil.scoreFromFile(predict, "MSE");
  }
}
