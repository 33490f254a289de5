/*
 * Reads a tab-separated report with a header row and turns it into one score. Each row's TAG and
 * F1 columns are kept, and the F1 of a row tagged OVERALL (any letter case) is returned when such
 * a row exists. Otherwise the result is the mean F1 of all rows, or 0.0 for a file with no data
 * rows. An IOException while opening or reading logs an error and gives 0.0.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import static com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.OVERALL;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.CalculateScoreUtil.TagResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AvgF1Score implements ScoreFunction {

  private static final Logger logger = LoggerFactory.getLogger(AvgF1Score.class);

  @Override
  public final Double score(File predict) {
    try (final CSVParser records = CSVParser
        .parse(predict, Charsets.UTF_8, CSVFormat.TDF.withHeader())) {

      final List<TagResult> results = new ArrayList<>();
      // Every row needs TAG, PRECISION, RECALL and F1 columns; precision and recall are parsed but
      // only F1 feeds the score.
      records.iterator().forEachRemaining(record -> {
        final String tag = record.get("TAG");
        final double precision = Double.parseDouble(record.get("PRECISION"));
        final double recall = Double.parseDouble(record.get("RECALL"));
        final double f1 = Double.parseDouble(record.get("F1"));
        results.add(new TagResult(tag, precision, recall, f1));
      });

      // If several rows are tagged OVERALL, findAny may return any one of them.
      final Optional<TagResult> tagResultOverall = results.stream()
          .filter(x -> OVERALL.equalsIgnoreCase(x.getTag())).findAny();
      // Example with no OVERALL row: tags A with F1 0.6 and B with 0.8 average to 0.7.
      return tagResultOverall
          .map(TagResult::getScore)
          .orElseGet(() -> results.stream().mapToDouble(TagResult::getScore).average().orElse(0.0));
    } catch (IOException e) {
      logger.error("Error caluclating score. Score 0.0 will be returned.", e);
      return 0.0;
    }
  }
}
