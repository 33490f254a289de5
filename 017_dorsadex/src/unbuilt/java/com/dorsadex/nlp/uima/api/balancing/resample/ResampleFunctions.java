package com.dorsadex.nlp.uima.api.balancing.resample;

import com.google.common.collect.Multiset;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ResampleFunctions {

    private ResampleFunctions() {
    }

    /**
     * For each label resample it to equalize total count with count of the most frequent class
     */
    public static class ToMaxCount implements ResampleCountFunction {

        @Override
        public int getExpectedInstancesCount(String label, Multiset<String> counts) {
            // Ignores label. Empty counts give 0.
            return counts.elementSet().stream()
                    .map(counts::count)
                    .max(Integer::compare)
                    .orElse(0);
        }
    }

    /**
     * For each label resample it to equalize total count with count of the least frequent class
     */
    public static class ToMinCount implements ResampleCountFunction {

        @Override
        public int getExpectedInstancesCount(String label, Multiset<String> counts) {
            return counts.elementSet().stream()
                    .map(counts::count)
                    .min(Integer::compare)
                    .orElse(0);
        }
    }

    /**
     * For each label resample it to equalize total count with the average count over all classes
     */
    public static class ToAverageCount implements ResampleCountFunction {

        @Override
        public int getExpectedInstancesCount(String label, Multiset<String> counts) {
            // DECIMAL32 keeps 7 significant digits, then intValue truncates. For counts 2, 3, 3
            // the average 2.666... rounds to 2.666667, giving 2.
            return BigDecimal.valueOf(counts.elementSet().stream()
                    .mapToInt(counts::count)
                    .average()
                    .orElse(0))
                    .round(MathContext.DECIMAL32)
                    .intValue();
        }
    }

    /**
     * Resample to the summed count of all classes except the most frequent one, multiplied by a coefficient
     */
    public static class DownSampleMaxClass implements ResampleCountFunction {
        private final double coef;

        public DownSampleMaxClass() {
            this.coef = 1D;
        }

        public DownSampleMaxClass(double coef) {
            this.coef = coef;
        }

        @Override
        public int getExpectedInstancesCount(String label, Multiset<String> counts) {
            final Set<String> classes = counts.elementSet();

            // Empty counts or a single class give 0, so that class is resampled to nothing.
            if (classes.size() < 2) {
                return 0;
            }

            // Sums every count but the largest. Counts 5, 2, 3 sort to 2, 3, 5 and keep 2 + 3 = 5,
            // then multiply by coef. On a tie for largest, the other tied count is still summed.
            return (int) Math.round(classes.stream()
                    .mapToInt(counts::count)
                    .sorted()
                    .limit(classes.size() - 1L)
                    .sum() * coef);
        }
    }

    /**
     * Cap the count of each label at the mean plus one standard deviation of all class counts
     */
    public static class DownSampleToMeanPlusOneStdev implements ResampleCountFunction {

        @Override
        public int getExpectedInstancesCount(String label, Multiset<String> counts) {
            final Set<String> classes = counts.elementSet();

            if (classes.size() < 2) {
                return 0;
            }

            double sum = 0;
            final List<Double> classesValues = new ArrayList<>();
            for (String v : classes) {
                int c = counts.count(v);
                classesValues.add((double) c);
                sum += c;
            }
            // Population deviation, since variance divides by N. For counts 1, 3, 8 the mean is 4,
            // the variance 26/3 and the stdev about 2.94. The label with 8 is capped at 6 by the
            // truncating cast, and the others keep their counts.
            double mean = sum / classes.size();
            double stdev = stdev(classesValues, mean);
            int c = counts.count(label);
            if (c > mean + stdev)
                return (int) (mean + stdev);

            return counts.count(label);
        }

        private static double stdev(List<Double> values, Double mean) {
            return Math.sqrt(variance(values, mean));
        }

        private static double variance(List<Double> values, Double mean) {
            if (values == null || values.isEmpty()) {
                return 0;
            }
            double temp = 0;
            int N = values.size();
            for (Double a : values) {
                temp += (a - mean) * (a - mean);
            }
            return temp / N;
        }
    }

    /**
     * For each label resample it to equalize total count to alpha*original_size
     */
    public static class Ratio implements ResampleCountFunction {
        private double ratioValue = 1.0d;

        public Ratio() {
        }

        public Ratio(double ratioValue) {
            this.ratioValue = ratioValue;
        }

        @Override
        public int getExpectedInstancesCount(String label, Multiset<String> counts) {
            // Rounds half up. A label missing from counts gives 0.
            return (int) Math.round(counts.count(label) * ratioValue);
        }
    }

    /**
     * For each label don't resample, equalize total count to original count
     */
    public static class KeepOriginalCount implements ResampleCountFunction {

        @Override
        public int getExpectedInstancesCount(String label, Multiset<String> counts) {
            return counts.count(label);
        }
    }


}
