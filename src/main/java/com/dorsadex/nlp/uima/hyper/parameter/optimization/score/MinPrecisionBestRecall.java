/*
 * Scores a tab-separated report per row with CalculateScoreUtil.minPrecisionFBeta: recall
 * dominates once precision reaches the threshold, and falling short is penalised. Rows whose
 * precision, recall or score is near zero are stored as all zeros. The OVERALL row's score is
 * returned if present; otherwise the mean over all rows, with 0.0 for an empty file or on
 * IOException. No tag filtering is applied.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import static com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.OVERALL;
import static com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.minPrecisionFBeta;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.TagResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.math3.util.Precision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MinPrecisionBestRecall implements ScoreFunction {

  private static final Logger logger = LoggerFactory.getLogger(MinPrecisionBestRecall.class);

  /**
   * Compared per row with >=, so precision exactly at the threshold takes the recall-weighted
   * branch.
   */
  private double minPrecision = 1.0;

  public MinPrecisionBestRecall(double minPrecision) {
    this.minPrecision = minPrecision;
  }

  @Override
  public final Double score(File predict) {

    try (final CSVParser records = CSVParser
        .parse(predict, Charsets.UTF_8, CSVFormat.TDF.withHeader())) {

      final List<TagResult> tagResults = new ArrayList<>();
      records.iterator().forEachRemaining(record -> {
        final String tag = record.get("TAG");
        final double precision = Double.parseDouble(record.get("PRECISION"));
        final double recall = Double.parseDouble(record.get("RECALL"));

        // Example with threshold 0.9 and recall 0.5: precision 0.95 scores about 0.502, while
        // precision 0.8 scores about 0.159.
        double score = minPrecisionFBeta(precision, recall, minPrecision);

        double precisionToSet = precision;
        double recallToSet = recall;

        // The score is already 0 for zero precision or recall; this step also clears the stored
        // precision and recall.
        if (Precision.equals(precision, 0.0, Precision.EPSILON)
            || Precision.equals(recall, 0.0, Precision.EPSILON)
            || Precision.equals(score, 0.0, Precision.EPSILON)) {
          score = 0.0;
          precisionToSet = 0.0;
          recallToSet = 0.0;
        }

        tagResults.add(new TagResult(tag, precisionToSet, recallToSet, score));
      });

      final Optional<TagResult> tagResultOverall = tagResults.stream()
          .filter(x -> OVERALL.equalsIgnoreCase(x.getTag())).findAny();

      // The OVERALL row's own precision decides its branch, independent of the per-tag rows.
      return tagResultOverall
          .isPresent() ? tagResultOverall.get().getScore()
          : tagResults.stream()
              .mapToDouble(TagResult::getScore)
              .average()
              .orElse(0.0);
    } catch (IOException e) {
      logger.error("Error caluclating score. Score 0.0 will be returned.", e);
      return 0.0;
    }
  }
}
