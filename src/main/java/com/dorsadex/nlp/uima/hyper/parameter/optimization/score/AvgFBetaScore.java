/*
 * Scores a tab-separated per-tag report by recomputing F-beta from each row's PRECISION and RECALL
 * rather than reading a stored F value. Rows are first filtered through
 * CalculateScoreUtil.isIncluded, using the class set and the include/exclude flag fixed at
 * construction. A kept row whose precision, recall or F-beta is within Precision.EPSILON of zero
 * is stored as all zeros. With no classes given, the OVERALL row's score wins when present;
 * otherwise the kept rows are averaged, with 0.0 when none are kept or on IOException.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import static com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.OVERALL;
import static com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.fBeta;
import static com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.isIncluded;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.TagResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.math3.util.Precision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AvgFBetaScore implements ScoreFunction {

  private static final Logger logger = LoggerFactory.getLogger(AvgFBetaScore.class);
  private double beta = 1.0;

  /**
   * An empty set turns filtering off, so every row, OVERALL included, is kept.
   */
  private final Set<String> classes = new HashSet<>();
  /**
   * True keeps only the listed tags, false keeps every tag not listed; the public constructor
   * leaves it false, so it filters like the exclude factory.
   */
  private boolean included = false;

  public AvgFBetaScore(double beta, String... classes) {
    this.beta = beta;
    Collections.addAll(this.classes, classes);
  }

  /**
   * Use this method if you want to include all classes (which are stored in tags) into resulting
   * report
   *
   * @param beta - beta
   * @param classes classes to include
   * @return ScoreFunction
   */
  public static AvgFBetaScore avgFBetaScoreClassesToInclude(double beta, String... classes) {
    // The flag is set after construction because the constructor has no parameter for it.
    final AvgFBetaScore scoreFunction = new AvgFBetaScore(beta, classes);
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
  public static AvgFBetaScore avgFBetaScoreClassesToExclude(double beta, String... classes) {
    final AvgFBetaScore scoreFunction = new AvgFBetaScore(beta, classes);
    scoreFunction.included = false;
    return scoreFunction;
  }

  @Override
  public final Double score(File predict) {

    try (final CSVParser records = CSVParser
        .parse(predict, Charsets.UTF_8, CSVFormat.TDF.withHeader())) {

      final List<TagResult> tagResults = new ArrayList<>();
      records.iterator().forEachRemaining(record -> {
        final String tag = record.get("TAG");
        // With a non-empty class set isIncluded rejects OVERALL, so only per-tag rows can reach
        // the average.
        if (isIncluded(tag, classes, included)) {
          double precision = Double.parseDouble(record.get("PRECISION"));
          double recall = Double.parseDouble(record.get("RECALL"));
          // Example with beta 1: precision 0.5 and recall 1.0 give 2*0.5/1.5 = 0.667.
          double fBetaScore = fBeta(precision, recall, beta);

          // fBeta already yields 0 for zero precision or recall; this step also zeroes the stored
          // precision and recall so the TagResult stays consistent.
          if (Precision.equals(precision, 0.0, Precision.EPSILON)
              || Precision.equals(recall, 0.0, Precision.EPSILON)
              || Precision.equals(fBetaScore, 0.0, Precision.EPSILON)) {
            fBetaScore = 0.0;
            precision = 0.0;
            recall = 0.0;
          }
          tagResults.add(new TagResult(tag, precision, recall, fBetaScore));
        }
      });

      final Optional<TagResult> avgFBetaScoreOverall = tagResults.stream()
          .filter(x -> OVERALL.equalsIgnoreCase(x.getTag())).findAny();

      // When classes are given, OVERALL was filtered out above, so this branch only applies to
      // unfiltered runs.
      if (classes.isEmpty() && avgFBetaScoreOverall.isPresent()) {
        return avgFBetaScoreOverall.get().getScore();
      } else {
        // Example: tag A scoring 0.667 and tag B with precision 0 (scored 0) average to 0.333.
        return tagResults.stream()
            .mapToDouble(TagResult::getScore)
            .average()
            .orElse(0.0);
      }
    } catch (IOException e) {
      logger.error("Error during calculating score. Score 0.0 will be returned", e);
      return 0.0;
    }
  }
}
