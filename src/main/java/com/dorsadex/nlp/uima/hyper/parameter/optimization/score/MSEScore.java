package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import java.io.File;

/**
 * A file that cannot be read scores 0.0, the failure score of the other score functions.
 */
public final class MSEScore implements ScoreFunction {

  // Score function returns larger value (score) for more accurate results
  // CalculateScoreUtil.scoreFromFile returns MSE value which is less for more accurate results.
  // Because of that, we have to invert result returned by CalculateScoreUtil.scoreFromFile.
  @Override
  public final Double score(File predict) {
    return predict.isFile() && predict.canRead()
        ? 1.0 - CalculateScoreUtil.scoreFromFile(predict, "MSE") : 0.0;
  }
}
