/*
 * Scores each feature extractor by the best precision that any of its features reaches. The input
 * results are pooled in a fresh IeFeatureResultsAggregator. One HeuristicResult, holding the
 * component id and that score, is built per entry of its stats map, and no feature hash is set.
 */
package com.dorsadex.automl.search.heuristic.ie;

import com.google.common.collect.Lists;
import com.dorsadex.automl.search.heuristic.HeuristicResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

public class MaxPrecisionFESelectionIeHeuristic implements IeHeuristic {


  @Override
  public List<HeuristicResult> apply(Collection<IeFeatureExtractorResult> featureExtractorResult) {
    IeFeatureResultsAggregator fExtractorStatisticsAggregator = new IeFeatureResultsAggregator();
    List<IeFeatureExtractorResult> listFeatureExtractorResult = Lists.newArrayList(featureExtractorResult);
    fExtractorStatisticsAggregator.add(listFeatureExtractorResult);

    Map<String, AggregatedStats> featureExtractorStats = fExtractorStatisticsAggregator.getFeatureExtractorStats();

    return  featureExtractorStats.entrySet().stream()
            .map(e -> new HeuristicResult.Builder()
                    .componentId(e.getKey())
                    .score(getMaxPrecision(e))
                    .build()).collect(Collectors.toList());
  }

  private double getMaxPrecision(Map.Entry<String, AggregatedStats> e) {
    // A component with no features scores 0 through orElse. Example: features with tp/fp of 3/1
    // and 1/0 give 0.75 and 1.0, so the score is 1.0.
    return e.getValue().getFeatureStats().values().stream()
            .mapToDouble(this::computePrecision)
            .max().orElse(NumberUtils.DOUBLE_ZERO);
  }

  private Double computePrecision(FeatureStatistics feature) {
    int TP = feature.getTp();
    int FP = feature.getFp();
    // Returns 0 when tp plus fp is 0, which keeps a feature with no counts from dividing by zero.
    return (TP + FP) == 0 ? 0 : (double)(TP) / (TP + FP);
  }
}
