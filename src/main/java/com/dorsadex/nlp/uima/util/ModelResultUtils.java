/*
 * Turns a model result's parallel class and score lists into a map from class name to score. One
 * overload reads the UIMA ModelResult type through FSCollectionFactory and the other reads the
 * document-model ModelResult. Both use LinkedHashMap so that iteration follows the order of the
 * classes.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.types.ModelResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.fit.util.FSCollectionFactory;

public class ModelResultUtils {

  private ModelResultUtils() {
  }

  public static Map<String, Double> getScoreMap(final ModelResult modelResult) {
    final Map<String, Double> result = new LinkedHashMap<>();
    // Classes and scores are paired by index, so the scores list must be at least as long as the
    // classes list. A class that repeats keeps its first position in the map but takes the later
    // score.
    final List<String> classes = new ArrayList<>(FSCollectionFactory.create(modelResult.getClasses()));
    final List<Float> scores = new ArrayList<>(FSCollectionFactory.create(modelResult.getScores()));
    for (int i = 0; i < classes.size(); i++) {
      result.put(classes.get(i), (double) scores.get(i));
    }
    return result;
  }

  /**
   * The same map for a model result of the AutoML document model.
   */
  public static Map<String, Double> getScoreMap(final com.dorsadex.document.result.ModelResult modelResult) {
    final Map<String, Double> result = new LinkedHashMap<>();
    for (int i = 0; i < modelResult.getClasses().size(); i++) {
      result.put(modelResult.getClasses().get(i), modelResult.getScores().get(i));
    }
    return result;
  }
}
