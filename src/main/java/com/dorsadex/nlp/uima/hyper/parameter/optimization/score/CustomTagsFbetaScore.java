/*
 * Averages F-beta over only the rows whose TAG is in a caller-supplied set, matched exactly
 * through Set.contains. F-beta is recomputed from PRECISION and RECALL, and degenerate rows are
 * zeroed as in the other scorers. There is no OVERALL shortcut: an OVERALL row counts only if its
 * tag is in the set. If no rows match, or on IOException, the result is 0.0.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import static com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.fBeta;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.TagResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.math3.util.Precision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CustomTagsFbetaScore implements ScoreFunction {

  private static final Logger logger = LoggerFactory.getLogger(CustomTagsFbetaScore.class);
  private final double beta;
  private final Set<String> tags;

  /**
   * Defaults beta to 1, giving a plain F1 average.
   */
  public CustomTagsFbetaScore(Set<String> relevantTags) {
    this(relevantTags, 1.0);
  }

  public CustomTagsFbetaScore(Set<String> relevantTags, double beta) {
    // The set is kept as passed, not copied, so later changes to it by the caller affect scoring.
    this.tags = relevantTags;
    this.beta = beta;
  }

  @Override
  public final Double score(File predict) {
    try (final CSVParser records = CSVParser
        .parse(predict, Charsets.UTF_8, CSVFormat.TDF.withHeader())) {

      final List<TagResult> results = new ArrayList<>();
      records.iterator().forEachRemaining(record -> {
        final String tag = record.get("TAG");
        if (tags.contains(tag)) {
          double precision = Double.parseDouble(record.get("PRECISION"));
          double recall = Double.parseDouble(record.get("RECALL"));
          double fBetaScore = fBeta(precision, recall, beta);

          // Zeroes the stored precision and recall along with the score when any of them is near
          // zero.
          if (Precision.equals(precision, 0.0, Precision.EPSILON)
                  || Precision.equals(recall, 0.0, Precision.EPSILON)
                  || Precision.equals(fBetaScore, 0.0, Precision.EPSILON)) {
            fBetaScore = 0.0;
            precision = 0.0;
            recall = 0.0;
          }
          results.add(new TagResult(tag, precision, recall, fBetaScore));
        }
      });

      // Each matching row counts once, so two rows with the same tag both enter the mean.
      return results.stream().mapToDouble(TagResult::getScore).average().orElse(0.0);
    } catch (IOException e) {
      logger.error("Error caluclating score. Score 0.0 will be returned.", e);
      return 0.0;
    }
  }
}
