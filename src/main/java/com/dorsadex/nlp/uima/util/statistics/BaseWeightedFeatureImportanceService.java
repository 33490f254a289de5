/*
 * Keeps a per-sign limit on how many feature statistics to report. Trims a weighted list to its
 * strongest positive and strongest negative entries using that limit, which subclasses set through
 * setFeatureImportanceCount.
 */
package com.dorsadex.nlp.uima.util.statistics;

import com.dorsadex.vds.nlp.component.explanation.statistics.BaseFeatureStatistics;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the services that collect, per document, the model weights of its features and keep
 * the most and least important of them.
 */
public abstract class BaseWeightedFeatureImportanceService {
    protected static final int DEFAULT_TOP_FEATURES_COUNT = 50;
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * This is a count per sign. The default therefore keeps up to 50 positive and 50 negative
     * features, while setting 50 stores 25.
     */
    protected Integer featureImportanceCount = DEFAULT_TOP_FEATURES_COUNT;

    /**
     * The count is split between positive and negative features, rounded up; zero or a negative
     * count means no limit and null leaves the current value.
     */
    public void setFeatureImportanceCount(Integer count) {
        if (count != null) {
            // Examples: 5 gives 3, 1 gives 1, and 0 or -4 gives Integer.MAX_VALUE.
            this.featureImportanceCount = count > 0 ? (count + 1) / 2 : Integer.MAX_VALUE;
        }
    }

    /**
     * Sorts features by weight descending and keeps the first {@code limit} non-negative
     * and the last {@code limit} negative weighted features.
     */
    public <T extends BaseFeatureStatistics> List<T> sortFeaturesStatisticByWeightsAndLimitCount(List<T> list,
                                                                                                 Integer limit) {
        try {
            List<T> positiveWeightsFeatures = new ArrayList<>();
            List<T> negativeWeightsFeatures = new ArrayList<>();
            // Sorting by negated weight puts the largest weight first; a weight of exactly zero
            // lands with the positive features.
            list.stream()
                    .sorted(Comparator.comparingDouble(statistics -> -statistics.getWeight()))
                    .forEach(el -> (el.getWeight() < 0 ? negativeWeightsFeatures : positiveWeightsFeatures).add(el));
            // Example with limit 2 and weights 3, 1, 0, -1, -2, -5: positives keep 3 and 1,
            // negatives skip one and keep -2 and -5, giving 3, 1, -2, -5.
            return Stream.concat(
                    positiveWeightsFeatures.stream().limit(limit),
                    negativeWeightsFeatures.stream().skip(Math.max(0, negativeWeightsFeatures.size() - limit))
            ).collect(Collectors.toList());
        } catch (Exception e) {
            // Any exception, such as a null list, a null limit or a negative limit, is logged and
            // yields an empty list.
            logger.error("Fail to sort features by weights");
            return new ArrayList<>();
        }
    }
}
