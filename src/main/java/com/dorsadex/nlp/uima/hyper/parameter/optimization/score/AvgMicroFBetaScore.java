/*
 * Computes a micro-averaged F-beta from raw counts instead of averaging per-tag scores. For each
 * row passing CalculateScoreUtil.isIncluded, the EXTRACTED, GOLD and CORRECT integers are
 * collected and then summed. Precision is correct over extracted and recall is correct over gold,
 * both taken over the sums, and fBeta combines them with the configured beta. With an empty class
 * set every row, any OVERALL row included, adds to the sums. An IOException logs an error and
 * returns 0.0.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import static com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.fBeta;
import static com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.isIncluded;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AvgMicroFBetaScore implements ScoreFunction {

  private static final Logger logger = LoggerFactory.getLogger(AvgMicroFBetaScore.class);
  private double beta = 1.0;
  private final Set<String> classes = new HashSet<>();
  /**
   * True keeps only the listed tags, false keeps all others; the public constructor leaves it
   * false.
   */
  private boolean included = false;

  public AvgMicroFBetaScore(double beta, String... classes) {
    this.beta = beta;
    Collections.addAll(this.classes, classes);
  }

  /**
   * Use this method if you want to include all classes (which are stored in tags) into resulting
   * report
   *
   * @param beta - beta
   * @param classes - classes to include
   * @return ScoreFunction
   */
  public static AvgMicroFBetaScore avgMicroFBetaScoreClassesToInclude(double beta,
      String... classes) {
    // The include flag can only be set here, after the constructor has run.
    final AvgMicroFBetaScore scoreFunction = new AvgMicroFBetaScore(beta, classes);
    scoreFunction.included = true;
    return scoreFunction;
  }

  /**
   * Use this method if you want to exclude all classes (which are stored in tags) into resulting
   * report
   *
   * @param beta - beta
   * @param classes - classes to exclude
   * @return ScoreFunction
   */
  public static AvgMicroFBetaScore avgMicroFBetaScoreClassesToExclude(double beta,
      String... classes) {
    final AvgMicroFBetaScore scoreFunction = new AvgMicroFBetaScore(beta, classes);
    scoreFunction.included = false;
    return scoreFunction;
  }

  @Override
  public final Double score(File predict) {
    try (final CSVParser records = CSVParser
        .parse(predict, Charsets.UTF_8, CSVFormat.TDF.withHeader())) {

      int extractedSum = 0;
      int goldSum = 0;
      int correctSum = 0;
      // The lambda below cannot assign to the local int sums, so counts are gathered into a list
      // and summed afterwards.
      final List<Triple<Integer, Integer, Integer>> counts = new ArrayList<>();
      records.iterator().forEachRemaining(record -> {
        final String tag = record.get("TAG");
        if (isIncluded(tag, classes, included)) {

          // These columns must hold integer text for Integer.parseInt, unlike the decimal columns
          // read by the other scorers.
          final int extracted = Integer.parseInt(record.get("EXTRACTED"));
          final int gold = Integer.parseInt(record.get("GOLD"));
          final int correct = Integer.parseInt(record.get("CORRECT"));
          counts.add(Triple.of(extracted, gold, correct));
        }
      });
      for (final Triple<Integer, Integer, Integer> c : counts) {
        extractedSum += c.getLeft();
        goldSum += c.getMiddle();
        correctSum += c.getRight();
      }
      // Zero denominators give 0.0, which makes fBeta return 0.0 too; e.g. extracted 10, gold 8
      // and correct 6 give precision 0.6, recall 0.75 and, with beta 1, 0.9/1.35 = 0.667.
      final double precision = extractedSum != 0 ? ((double) correctSum) / extractedSum : 0.0;
      final double recall = goldSum != 0 ? ((double) correctSum) / goldSum : 0.0;
      return fBeta(precision, recall, beta);
    } catch (IOException e) {
      logger.error("Error during calculating score. Score 0.0 will be returned", e);
      return 0.0;
    }
  }
}
