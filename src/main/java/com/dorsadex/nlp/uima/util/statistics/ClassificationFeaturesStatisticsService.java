/*
 * Collects one statistics record per extracted feature for each input item, together with the
 * item's class outcome, then ranks features with a chi-square selection heuristic capped at the
 * configured count. addStatisticToFeatures fills the per-item maps, the hash-to-feature map and
 * the first record seen for each feature, and updateOutcome may later overwrite an item's outcome.
 * computeScoreForStatistic turns the per-item records into heuristic inputs and maps each returned
 * hash back to a record, writing the score onto it. printStatistics writes only that ranked list,
 * to one CSV file, so it must run after scoring.
 */
package com.dorsadex.nlp.uima.util.statistics;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.search.heuristic.HeuristicResult;
import com.dorsadex.automl.search.heuristic.classification.ClassificationFeResult;
import com.dorsadex.automl.search.heuristic.classification.ClassificationFeatureResultsAggregator;
import com.dorsadex.automl.search.heuristic.classification.ClassificationHeuristic;
import com.dorsadex.automl.search.heuristic.classification.MaxChiSquareFeSelectionHeuristic;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Label;
import lombok.Getter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class ClassificationFeaturesStatisticsService extends BaseFeatureImportanceService {
    /**
     * Recreated by setFeatureImportanceCount so that the heuristic's result limit follows the
     * configured count; until then the limit is TOP_FEATURES_COUNT.
     */
    private ClassificationHeuristic classificationHeuristic = new MaxChiSquareFeSelectionHeuristicWithLimit(TOP_FEATURES_COUNT);
    /**
     * Maps an input item id to that item's records, one per feature; if a feature comes again in
     * the same item, its record there is replaced.
     */
    private final ConcurrentMap<String, ConcurrentMap<Feature, FeatureClassificationStatistics>> documentsToFeaturesStatistics = new ConcurrentHashMap<>();
    /**
     * Heuristic results carry only a hash, so this map turns them back into features; features
     * whose names hash equally overwrite each other here.
     */
    private final ConcurrentMap<Long, Feature> featureHashToFeature = new ConcurrentHashMap<>();
    private List<FeatureClassificationStatistics> resultStatistics = new ArrayList<>();
    /**
     * Holds one record per feature across all items, whichever was stored first, and scores are
     * written onto these records, so a feature found in several items is reported through one
     * item's record.
     */
    private final Map<Feature, FeatureClassificationStatistics> allFeatures = new ConcurrentHashMap<>();

    private ClassificationFeaturesStatisticsService() {
        featureImportanceHeader = new String[]{"FEATURE_NAME", "FEATURE_EXTRACTOR", "CLASS", "SCORE"};
    }

    /**
     * Replaces the shared instance whenever it is of another type, which discards what that
     * instance had collected; the method is synchronized so concurrent callers get a single
     * instance.
     */
    public static synchronized BaseFeatureImportanceService getInstance() {
        if (!(instance instanceof ClassificationFeaturesStatisticsService)) {
            instance = new ClassificationFeaturesStatisticsService();
        }

        return instance;
    }

    @Override
    public void setFeatureImportanceCount(Integer featureImportanceCount) {
        super.setFeatureImportanceCount(featureImportanceCount);
        classificationHeuristic = new MaxChiSquareFeSelectionHeuristicWithLimit(this.featureImportanceCount);
    }

    @Override
    public void addStatisticToFeatures(Map<FeatureExtractor<?>, Collection<Feature>> features, String outcome, String inputDataItem) {
        // putIfAbsent followed by get makes concurrent callers for the same item share one map
        // instead of overwriting each other's.
        documentsToFeaturesStatistics.putIfAbsent(inputDataItem, new ConcurrentHashMap<>());
        ConcurrentMap<Feature, FeatureClassificationStatistics> featuresToStatistics = documentsToFeaturesStatistics.get(inputDataItem);

        features.entrySet()
                .parallelStream()
                .forEach(e -> e.getValue()
                        .parallelStream()
                        .forEach(f -> {
                            FeatureClassificationStatistics featureStatistics = new FeatureClassificationStatistics();
                            // The same hash is stored in the record and sent to the heuristic, and
                            // it is also the key used later in addScoredStatistic.
                            long featureNameHash = FeatureExtractorHashUtils.generateHash(f.getName());
                            featureHashToFeature.put(featureNameHash, f);
                            featureStatistics.featureExtractor(e.getKey().getClass().getName())
                                    .featureNameHash(featureNameHash)
                                    .featureValue(f.getValue())
                                    .featureName(f.getName())
                                    .outcome(outcome);

                            featuresToStatistics.put(f, featureStatistics);
                            allFeatures.putIfAbsent(f, featureStatistics);
                        }));
    }

    @Override
    public void updateOutcome(String outcome, String itemId, List<Feature> itemFeatures) {
        // Overwrites the outcome on every record of the item and ignores itemFeatures; the item
        // must already have been added, or get returns null and a NullPointerException is thrown.
        documentsToFeaturesStatistics.get(itemId)
                .values()
                .forEach(s -> s.outcome(outcome));
    }

    /**
     * The document id is the item key, so it must equal the inputDataItem given to
     * addStatisticToFeatures.
     */
    public void updateOutcome(ClassificationDocument doc) {
        updateOutcome(findOutcome(doc), doc.getId(), null);
    }

    @Override
    public void computeScoreForStatistic() {
        // Results are read from the current outcomes, so any updateOutcome calls must come before
        // this.
        List<ClassificationFeResult> features = buildFeatureResults();
        ClassificationFeatureResultsAggregator aggregator = new ClassificationFeatureResultsAggregator();
        aggregator.addAll(features);
        Collection<HeuristicResult> heuristicResults = runHeuristic(aggregator);
        resultStatistics = toStatistics(heuristicResults);
    }

    @Override
    public void printStatistics() {
        try {
            // mkdir creates only the last directory. If the directory already exists, its listed
            // files are deleted before writing.
            if (!outputPath.toFile().exists()) {
                outputPath.toFile().mkdir();
            } else {
                AutoMlFileUtils.listFiles(outputPath).forEach(p -> AutoMlFileUtils.deleteFileIfExists(p.toFile()));
            }

            String featureFilePath = outputPath.resolve("top-important-features-statistics.csv").toString();
            // The list keeps the heuristic's order, so the first entries are the ones kept; when
            // featureImportanceCount is unset, at most TOP_FEATURES_COUNT entries are written.
            printTopFeaturesStatisticsToCsv(
                    resultStatistics.stream()
                            .limit(featureImportanceCount == null ? TOP_FEATURES_COUNT : featureImportanceCount)
                            .collect(Collectors.toList()),
                    featureFilePath);

        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Picks the label with the largest score: with labels scored 0.2 and 0.7, the outcome is the
     * second label's name, and with no labels it is null.
     */
    private static String findOutcome(ClassificationDocument doc) {
        Label label = doc.findLabels()
                .stream()
                .max(Comparator.comparing(Label::getScore))
                .orElse(null);
        return label == null ? null : label.getName();
    }

    private List<ClassificationFeResult> buildFeatureResults() {
        // Produces one result per pair of item and feature, so two items with three features each
        // give six results, each tagged with its item id and its record's current outcome as class
        // name.
        return documentsToFeaturesStatistics.entrySet()
                .parallelStream()
                .map(e -> new ArrayList<>(e.getValue().values()
                        .parallelStream()
                        .map(s -> {
                            ClassificationFeResult result = new ClassificationFeResult();
                            result.documentId(e.getKey())
                                    .featureNameHash(s.getFeatureNameHash())
                                    .featureValue(s.getFeatureValue())
                                    .featureExtractorId(s.getFeatureExtractorId())
                                    .className(s.getOutcome());
                            return result;
                        })
                        .collect(Collectors.toList())))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private List<FeatureClassificationStatistics> toStatistics(Collection<HeuristicResult> heuristicResults) {
        List<FeatureClassificationStatistics> list = new ArrayList<>();
        heuristicResults.forEach(r -> addScoredStatistic(list, r));
        return list;
    }

    private Collection<HeuristicResult> runHeuristic(ClassificationFeatureResultsAggregator aggregator) {
        classificationHeuristic.init(aggregator);
        return classificationHeuristic.apply();
    }

    public ConcurrentMap<String, ConcurrentMap<Feature, FeatureClassificationStatistics>> getDocumentsToFeaturesStatistics() {
        return documentsToFeaturesStatistics;
    }

    private void addScoredStatistic(List<FeatureClassificationStatistics> list, HeuristicResult r) {
        // Goes from hash to feature to record; the score is set in place on the shared record, so
        // the same object also changes wherever it sits in an item map.
        Feature feature = featureHashToFeature.get(r.getFeatureHash());
        FeatureClassificationStatistics s = allFeatures.get(feature);
        s.score(r.getScore());
        list.add(s);
    }

    @Getter
    protected static class FeatureClassificationStatistics implements BaseFeatureImportanceService.FeatureStatisticsRecord { //NOSONAR
        private String featureExtractorId;
        private long featureNameHash;
        // not passed to AutoML, kept for result purposes
        private String featureName;
        private double featureValue;
        private String outcome;
        private double score;

        @Override
        public List<String> getPrintRecord() {
            // Rounds half up to two places, so 0.125 prints as 0.13; the columns follow the header
            // order.
            BigDecimal rounded = BigDecimal.valueOf(score).setScale(2, RoundingMode.HALF_UP);
            return Arrays.asList(featureName, featureExtractorId, outcome, rounded.toString());
        }

        public FeatureClassificationStatistics featureExtractor(String featureExtractorId) {
            this.featureExtractorId = featureExtractorId;
            return this;
        }

        public FeatureClassificationStatistics featureNameHash(long featureNameHash) {
            this.featureNameHash = featureNameHash;
            return this;
        }

        public FeatureClassificationStatistics featureValue(double featureValue) {
            this.featureValue = featureValue;
            return this;
        }

        public FeatureClassificationStatistics outcome(String outcome) {
            this.outcome = outcome;
            return this;
        }

        public FeatureClassificationStatistics featureName(String featureName) {
            this.featureName = featureName;
            return this;
        }

        public FeatureClassificationStatistics score(double score) {
            this.score = score;
            return this;
        }
    }

    /**
     * Only overrides getHeuristicsResultsLimit, returning the count given at construction.
     */
    private static class MaxChiSquareFeSelectionHeuristicWithLimit extends MaxChiSquareFeSelectionHeuristic {
        private final int limit;

        public MaxChiSquareFeSelectionHeuristicWithLimit(int limit) {
            this.limit = limit;
        }

        @Override
        protected int getHeuristicsResultsLimit() {
            return limit;
        }
    }
}
