/*
 * Scores a feature for selection with a chi-square test of independence between class label and
 * feature value. It returns the statistic only when it is significant at the configured level, and
 * -1 otherwise. getFeatureScore builds a class-by-value contingency table from the inherited
 * results. When any class has fewer values than documents, the table gets a leading column for
 * documents that lack the feature. filterHeuristicResults then ranks the scored features, highest
 * first.
 */
package com.dorsadex.automl.search.heuristic.classification;

import com.dorsadex.automl.search.heuristic.HeuristicResult;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.stat.inference.ChiSquareTest;

public class MaxChiSquareFeSelectionHeuristic extends BaseClassificationHeuristic {
    private static final double DEFAULT_SIGNIFICANCE_LEVEL = 0.05;
    /**
     * Highest score first; equal scores are ordered by feature hash, so the ranking does not
     * depend on input order.
     */
    public static final Comparator<HeuristicResult> HEURISTIC_RESULT_COMPARATOR = Comparator.comparingDouble(
            HeuristicResult::getScore).reversed().thenComparing(HeuristicResult::getFeatureHash);

    private double alphaSignificanceLevel;
    private ChiSquareTest chiSquareTest = new ChiSquareTest();

    public MaxChiSquareFeSelectionHeuristic() {
        this(DEFAULT_SIGNIFICANCE_LEVEL);
    }

    public MaxChiSquareFeSelectionHeuristic(double alphaSignificanceLevel) {
        this.alphaSignificanceLevel = alphaSignificanceLevel;
    }

    @Override
    protected double getFeatureScore(long featureHash) {
        long[][] contingencyTable;
        // Example: a class with 10 documents but only 7 recorded values has 3 documents without
        // the feature, which the totals table counts in column 0.
        if (hasMissingClassCounts(featureHash)) {
            contingencyTable = buildContingencyTableWithTotals(featureHash);
        } else {
            contingencyTable = buildContingencyTable(featureHash);
        }
        // A table with only one class or one column cannot be tested and scores -1, e.g. a feature
        // present in every document with always the same value.
        return isTestable(contingencyTable) ? chiSquareIfSignificant(contingencyTable) : -1;
    }

    private boolean hasMissingClassCounts(long featureHash) {
        return results.getClasses().stream()
                .anyMatch(className -> results.getNumberOfDocuments(className)
                        > getFeatureValuesForClass(featureHash, className).size());
    }

    private long[][] buildContingencyTableWithTotals(long featureHash) {
        final Set<String> labels = results.getClasses();
        List<Double> distinctValues = collectDistinctValues(featureHash);
        long[][] contingencyTable = new long[labels.size()][distinctValues.size() + 1];
        int i = 0;
        for (String className : labels) {
            List<Double> valuesForClass = getFeatureValuesForClass(featureHash, className);
            long totalForClass = results.getNumberOfDocuments(className);
            // Column 0 holds this class's documents with no value for the feature, so the distinct
            // values shift to columns 1 and up.
            contingencyTable[i][0] = valuesForClass.isEmpty() ? totalForClass : (totalForClass - valuesForClass.size());
            for (int j = 1; j <= distinctValues.size(); j++) {
                Double value = distinctValues.get(j - 1);
                long occursCount = countOccurrences(valuesForClass, value);
                contingencyTable[i][j] = occursCount;
            }
            i++;
        }
        return contingencyTable;
    }

    private long[][] buildContingencyTable(long featureHash) {
        final Set<String> labels = results.getClasses();
        List<Double> distinctValues = collectDistinctValues(featureHash);
        long[][] contingencyTable = new long[labels.size()][distinctValues.size()];
        int i = 0;
        for (String className : labels) {
            List<Double> valuesForClass = getFeatureValuesForClass(featureHash, className);
            for (int j = 0; j < distinctValues.size(); j++) {
                Double value = distinctValues.get(j);
                long occursCount = countOccurrences(valuesForClass, value);
                contingencyTable[i][j] = occursCount;
            }
            i++;
        }
        return contingencyTable;
    }

    private static boolean isTestable(long[][] contingencyTable) {
        return contingencyTable.length >= 2 && contingencyTable[0].length >= 2;
    }

    private double chiSquareIfSignificant(long[][] contingencyTable) {
        final double chiSquareValue = chiSquareTest.chiSquare(contingencyTable);
        double pValue = computePValue(chiSquareValue, contingencyTable);
        // Non-significant features get the same -1 as untestable ones, so both fall out of the
        // positive-score filter.
        return pValue <= alphaSignificanceLevel ? chiSquareValue : -1;
    }

    private List<Double> collectDistinctValues(long featureHash) {
        Map<String, FeatureValues> classNamesToValues = results.getFeatureValuesByFeatureName(featureHash);
        // Values keep their first-encounter order over the map; column order does not change the
        // statistic.
        return classNamesToValues.values().stream()
                .map(FeatureValues::getValues)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
    }

    private List<Double> getFeatureValuesForClass(long featureHash, String className) {
        FeatureValues featureValues = results.getFeatureValues(className, featureHash);
        return featureValues != null ? featureValues.getValues() : Collections.emptyList();
    }

    private static long countOccurrences(List<Double> values, double item) {
        // The primitive item is boxed, and Double.equals compares bit patterns, so NaN matches NaN
        // while 0.0 and -0.0 are counted apart, consistent with distinct() above.
        return values.stream().filter(value -> value.equals(item)).count();
    }

    private static double computePValue(double chiSquareValue, long[][] contingencyTable) {
        // Degrees of freedom are (rows - 1) * (columns - 1); a 2x2 table has 1, where a statistic
        // of about 3.84 gives a p-value near 0.05.
        ChiSquaredDistribution chiSquaredDistribution = new ChiSquaredDistribution((contingencyTable.length - 1.0)
                * (contingencyTable[0].length - 1.0));
        return 1 - chiSquaredDistribution.cumulativeProbability(chiSquareValue);
    }

    @Override
    protected List<HeuristicResult> filterHeuristicResults(Collection<HeuristicResult> heuristicResults) {
        // At first only positive scores, i.e. significant chi-square values, are kept.
        List<HeuristicResult> best = heuristicResults.stream()
                .filter(result -> {
                    if (result.getScore() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .sorted(HEURISTIC_RESULT_COMPARATOR)
                .collect(Collectors.toList());
        int limit = getHeuristicsResultsLimit();

        // With fewer positives than the limit, the top results are taken from all features, which
        // can include -1 scores; otherwise every positive result is returned, even beyond the
        // limit. Example: limit 5 with 3 positives gives 5 results, with 7 positives gives 7.
        if (best.size() < limit) {
            best = heuristicResults.stream()
                    .sorted(HEURISTIC_RESULT_COMPARATOR)
                    .limit(limit)
                    .collect(Collectors.toList());
        }
        return best;
    }
}
