/*
 * Shared helpers for the score classes. It holds the OVERALL tag name, the TagResult row holder,
 * the F-beta formulas, a reader that scores a report by one named column, and the tag filter used
 * by the include/exclude scorers.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.math3.util.Precision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CalculateScoreUtil {

  /**
   * Compared case-insensitively everywhere it is used.
   */
  public static final String OVERALL = "OVERALL";

  private static final Logger logger = LoggerFactory.getLogger(CalculateScoreUtil.class);

  private CalculateScoreUtil() {

  }

  /**
   * Immutable holder for one parsed report row together with its computed score.
   */
  static class TagResult {

    private final String tag;
    private final double precision;
    private final double recall;
    private final double score;

    public TagResult(String tag, double precision, double recall, double score) {
      this.tag = tag;
      this.precision = precision;
      this.recall = recall;
      this.score = score;
    }

    public String getTag() {
      return tag;
    }

    public double getPrecision() {
      return precision;
    }

    public double getRecall() {
      return recall;
    }

    public double getScore() {
      return score;
    }
  }

  /**
   * Computes (1+β²)PR/(β²P+R), returning 0 when either input is near zero so that P=R=0 never
   * divides 0 by 0; e.g. P 0.5, R 1.0 and β 2 give 2.5/3 = 0.833.
   */
  static double fBeta(final double precision, final double recall, final double beta) {

    if (Precision.equals(precision, 0.0, Precision.EPSILON)
        || Precision.equals(recall, 0.0, Precision.EPSILON)) {
      return 0.0;
    }

    return (1.0 + beta * beta) * (precision * recall) / (beta * beta * precision + recall);
  }

  /**
   * At or above the threshold it uses β 10, which weighs recall far more; below it uses β 0.1,
   * which weighs precision, and divides by 5. Example with threshold 0.9 and R 0.5: P 0.95 gives
   * 47.975/95.5 = 0.502, while P 0.8 gives (0.404/0.508)/5 = 0.159.
   */
  static double minPrecisionFBeta(final double precision, final double recall,
      final double minPrecision) {

    if (precision >= minPrecision) {
      return fBeta(precision, recall, 10.0);
    } else {
      return fBeta(precision, recall, 0.1) / 5;
    }
  }

  /**
   * Scores a report by one column: rows missing the column count as 0, the OVERALL row's value is
   * returned if present, and otherwise the mean is returned, or 0.0 for no rows or on IOException.
   */
  static Double scoreFromFile(File predict, String columnName) {
    try (final CSVParser records = CSVParser
        .parse(predict, Charsets.UTF_8, CSVFormat.TDF.withHeader())) {

      final List<TagResult> results = new ArrayList<>();
      records.iterator().forEachRemaining(record -> {
        final String tag = record.get("TAG");
        // isSet is true only when the header has the column and this record has a value for it.
        final double score = record.isSet(columnName) ? Double.parseDouble(record.get(columnName))
            : 0.;
        results.add(new TagResult(tag, 0, 0, score));
      });

      final Optional<TagResult> tagResultOverall = results.stream()
          .filter(x -> OVERALL.equalsIgnoreCase(x.getTag())).findAny();
      return tagResultOverall.isPresent() ? tagResultOverall.get().getScore() :
          results.stream()
              .mapToDouble(TagResult::getScore)
              .average()
              .orElse(0.0);
    } catch (IOException e) {
      logger.error("Error during calculating score. Score 0.0 will be returned", e);
      return 0.0;
    }
  }

  /**
   * Returns 0 instead of throwing when the column is absent.
   */
  private static int readInt(CSVRecord record, String name) {
    if (record.isSet(name)) {
      return Integer.parseInt(record.get(name));
    } else {
      return 0;
    }
  }

  private static double readDouble(CSVRecord record, String name) {
    if (record.isSet(name)) {
      return Double.parseDouble(record.get(name));
    } else {
      return 0;
    }
  }

  /**
   * An empty set accepts every tag; otherwise OVERALL is rejected and a tag passes when its
   * membership equals the flag, e.g. with {PER} and included false, PER is dropped and LOC kept.
   */
  static boolean isIncluded(String tag, Set<String> classes, boolean included) {

    if (classes.isEmpty()) {
      return true;
    }

    if (OVERALL.equalsIgnoreCase(tag)) {
      return false;
    }

    if (included == classes.contains(tag)) {
      return true;
    }
    return false;
  }
}
