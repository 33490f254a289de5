/*
 * Counts, for each document and feature, how often the feature came with a target outcome (tp) or
 * with the outside outcome "O" (fp), and scores the feature as tp / (tp + fp).
 * addStatisticToFeatures creates the records and counts when an outcome is given, and
 * updateOutcome adds counts later for the listed features. computeScoreForStatistic must run
 * before printStatistics, which writes one ranked CSV per document id.
 */
package com.dorsadex.nlp.uima.util.statistics;

import com.dorsadex.automl.search.heuristic.ie.TargetAnnotationType;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import lombok.Getter;
import lombok.Setter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class IeFeaturesStatisticsService extends BaseFeatureImportanceService {
    /**
     * Maps a document id to one record per feature; the id also names that document's CSV file.
     */
    private final ConcurrentMap<String, ConcurrentMap<Feature, IeFeatureStatistics>> fieldsIdToFeatures = new ConcurrentHashMap<>();

    private IeFeaturesStatisticsService() {
        featureImportanceHeader = new String[]{"FEATURE_NAME", "FEATURE_EXTRACTOR", "TP", "FP", "SCORE"};
    }

    /**
     * Replaces the shared instance when it is of another type, which discards what that instance
     * had collected.
     */
    public static synchronized BaseFeatureImportanceService getInstance() {
        if (!(instance instanceof IeFeaturesStatisticsService)) {
            instance = new IeFeaturesStatisticsService();
        }

        return instance;
    }

    @Override
    public void addStatisticToFeatures(Map<FeatureExtractor<?>, Collection<Feature>> features, String outcome, String documentId) {
        fieldsIdToFeatures.putIfAbsent(documentId, new ConcurrentHashMap<>());
        TargetAnnotationType outcomeType = toTargetType(outcome);
        ConcurrentMap<Feature, IeFeatureStatistics> featuresToStatistics = fieldsIdToFeatures.get(documentId);
        features.entrySet()
                .parallelStream()
                .forEach(e -> e.getValue()
                        .parallelStream()
                        .forEach(f -> {
                            // A record is created only the first time a feature appears in this
                            // document; later calls only add counts to it.
                            if (!featuresToStatistics.containsKey(f)) {
                                IeFeatureStatistics featureStatistics = new IeFeatureStatistics();
                                featureStatistics.setFeatureExtractorName(e.getKey().getClass().getName());
                                featureStatistics.setFeatureName(f.getName());
                                featuresToStatistics.put(f, featureStatistics);
                            }

                            // With a null outcome the record exists but gets no count, so it stays
                            // at tp 0, fp 0 and scores 0.
                            if (outcome != null) {
                                featuresToStatistics.get(f).increment(outcomeType);
                            }
                        }));
    }

    /**
     * The match is exact and case-sensitive, and null also maps to GOLD.
     */
    private static TargetAnnotationType toTargetType(String outcome) {
        TargetAnnotationType outcomeType;
        if ("O".equals(outcome)) {
            outcomeType = TargetAnnotationType.OUTSIDE;
        } else {
            outcomeType = TargetAnnotationType.GOLD; // every non-outside outcome counts as GOLD for scoring
        }
        return outcomeType;
    }

    @Override
    public void computeScoreForStatistic() {
        fieldsIdToFeatures
                .entrySet()
                .parallelStream()
                .forEach(s -> s.getValue().forEach((feature, statistics) -> statistics.computeScore()));
    }

    @Override
    public void updateOutcome(String outcome, String itemId, List<Feature> itemFeatures) {
        TargetAnnotationType outcomeType = toTargetType(outcome);
        // Unlike addStatisticToFeatures, a null outcome is counted here, as GOLD. The document and
        // every listed feature must already be recorded, or a get returns null and a
        // NullPointerException is thrown.
        itemFeatures.forEach(f -> fieldsIdToFeatures.get(itemId).get(f).increment(outcomeType));
    }

    @Override
    public void printStatistics() {
        try {
            if (!outputPath.toFile().exists()) {
                outputPath.toFile().mkdir();
            } else {
                AutoMlFileUtils.listFiles(outputPath).forEach(p -> AutoMlFileUtils.deleteFileIfExists(p.toFile()));
            }

            fieldsIdToFeatures.forEach((fieldId, featuresToStatistics) -> {
                List<IeFeatureStatistics> featureImportanceList = new ArrayList<>(featuresToStatistics.values());
                // Sorts by highest score first and breaks ties by higher tp: two records scoring
                // 1.0 with tp 1 and tp 5 put the tp 5 record first.
                List<IeFeatureStatistics> sortedStatistics = featureImportanceList.stream()
                        .sorted(Comparator.comparingDouble(IeFeatureStatistics::getScore).reversed()
                                .thenComparing(Comparator.nullsFirst(Comparator.comparingInt(IeFeatureStatistics::getTp).reversed())))
                        .limit(featureImportanceCount == null ? TOP_FEATURES_COUNT : featureImportanceCount)
                        .collect(Collectors.toList());
                // The lambda cannot throw IOException, so the exception is wrapped here, and the
                // outer catch wraps it once more.
                try {
                    String fileName = fieldId + ".csv";
                    Path path = outputPath.resolve(fileName);
                    printTopFeaturesStatisticsToCsv(sortedStatistics, path.toString());
                } catch (IOException e) {
                    throw new SdkException(e);
                }
            });

        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Getter
    @Setter
    protected static class IeFeatureStatistics implements BaseFeatureImportanceService.FeatureStatisticsRecord { //NOSONAR
        private String featureExtractorName;
        private String featureName;
        private double score;
        private int tp;
        private int fp;

        @Override
        public List<String> getPrintRecord() {
            BigDecimal rounded = BigDecimal.valueOf(score).setScale(2, RoundingMode.HALF_UP);
            return Arrays.asList(featureName, featureExtractorName, String.valueOf(tp), String.valueOf(fp), rounded.toString());
        }

        /**
         * Synchronized because the parallel streams can count the same record from several
         * threads; any type other than GOLD counts as fp.
         */
        public synchronized void increment(TargetAnnotationType type) {
            if (TargetAnnotationType.GOLD == type) {
                tp++;
            } else {
                fp++;
            }
        }

        public void computeScore() {
            // This is the feature's precision: tp 3 and fp 1 give 0.75, and a record with no
            // counts scores 0 instead of dividing by zero.
            this.score = tp + fp == 0 ? 0 : (tp / (double) (tp + fp));
        }
    }
}
