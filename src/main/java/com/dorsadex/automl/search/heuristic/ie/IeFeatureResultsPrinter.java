/*
 * Writes the true and false positive counts held by an IeFeatureResultsAggregator, per component
 * and per feature, as an RFC 4180 CSV file. The header and column order come from IE_HEADERS,
 * which HeuristicUtils.readIeDocumentFeResult also uses to parse such files back.
 */
package com.dorsadex.automl.search.heuristic.ie;

import com.google.common.collect.Iterables;
import com.dorsadex.automl.search.heuristic.util.HeuristicUtils;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class IeFeatureResultsPrinter implements FeatureResultsPrinter {
    /**
     * The one-argument constructor uses this value, so FeatureFileUtils.createWriter receives a
     * false compress flag.
     */
    private static final Boolean DEFAULT_COMPRESS_FEATURES = Boolean.FALSE;

    private IeFeatureResultsAggregator featureResultsAggregator;
    private boolean compressFeatures;


    public IeFeatureResultsPrinter(IeFeatureResultsAggregator featureResultsAggregator) {
      this(featureResultsAggregator, DEFAULT_COMPRESS_FEATURES);
    }

    public IeFeatureResultsPrinter(IeFeatureResultsAggregator featureResultsAggregator, boolean compressFeatures) {
      this.featureResultsAggregator = featureResultsAggregator;
      this.compressFeatures = compressFeatures;
    }

    @Override
    public void print(Path destinationPath) throws IOException {
      // The header row is printed once when the printer is created. Closing the printer at the end
      // of the try block also closes the writer from FeatureFileUtils.
      try (CSVPrinter printer = new CSVPrinter(
              FeatureFileUtils.createWriter(destinationPath, compressFeatures),
              CSVFormat.RFC4180.withHeader(Iterables.toArray(HeuristicUtils.IE_HEADERS, String.class)))) {
        Map<String, AggregatedStats> stats = featureResultsAggregator.getFeatureExtractorStats();
        for (Map.Entry<String, AggregatedStats> entry : stats.entrySet()) {
          String componentId = entry.getKey();

          Map<Long, FeatureStatistics> featureHashMap = entry.getValue().getFeatureStats();
          for (Map.Entry<Long, FeatureStatistics> featureHashToStatsEntry : featureHashMap.entrySet()) {
            Long featureNameHash = featureHashToStatsEntry.getKey();
            FeatureStatistics featureStats = featureHashToStatsEntry.getValue();
            // Writes one row per feature hash of each component: component id, hash, tp, fp, e.g.
            // a row like 'X@ab..,42,3,1'.
            printer.printRecord(componentId, featureNameHash, featureStats.getTp(), featureStats.getFp());
          }
        }
      }
    }
  }
