/*
 * Supplies interchangeable rules for how many instances an outcome should have after resampling,
 * each given that outcome and a multiset of per-outcome counts. ToMaxCount, ToMinCount,
 * ToAverageCount and DownSampleMaxClass ignore the outcome and give one target for every class.
 * DownSampleToMeanPlusOneStdev trims only outlying classes, Ratio scales the outcome's own count,
 * and KeepOriginalCount returns it unchanged. DownSampleMaxClass and Ratio keep a coefficient
 * fixed at construction, and the others hold no state.
 */
package com.dorsadex.nlp.uima.api.balancing.resample;

import com.google.common.collect.Multiset;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

public class ResampleFunctions {
    private ResampleFunctions() {
    }

    /**
     * The target is the largest class count, e.g. a=5, b=2, c=9 gives 9 for every outcome; an
     * empty multiset gives 0.
     */
    public static class ToMaxCount implements IResampleCountFunction {
        @Override
        public int getExpectedInstancesCount(String outcome, Multiset<String> outcomeCount) {
            return outcomeCount.elementSet()
                    .stream()
                    .map(outcomeCount::count)
                    .max(Integer::compare)
                    .orElse(0);
        }
    }

    /**
     * Takes the smallest count instead: 2 for a=5, b=2, c=9, and 0 when empty.
     */
    public static class ToMinCount implements IResampleCountFunction {
        @Override
        public int getExpectedInstancesCount(String outcome, Multiset<String> outcomeCount) {
            return outcomeCount.elementSet()
                    .stream()
                    .map(outcomeCount::count)
                    .min(Integer::compare)
                    .orElse(0);
        }
    }

    public static class ToAverageCount implements IResampleCountFunction {
        @Override
        public int getExpectedInstancesCount(String outcome, Multiset<String> outcomeCount) {
            double dAvgFreq = outcomeCount
                    .elementSet()
                    .stream()
                    .mapToInt(outcomeCount::count)
                    .average()
                    .orElse(0);

            // The mean is rounded to seven significant digits (DECIMAL32) and then truncated: 16/3
            // = 5.333… gives 5, while 5.99999999 first rounds to 6.000000 and gives 6.
            return BigDecimal.valueOf(dAvgFreq).round(MathContext.DECIMAL32).intValue();
        }
    }

    // Caps at the sum of all class counts except the largest, scaled by coef
    public static class DownSampleMaxClass implements IResampleCountFunction {
        private final double coef;

        public DownSampleMaxClass() {
            this.coef = 1d;
        }

        public DownSampleMaxClass(double coef) {
            this.coef = coef;
        }

        @Override
        public int getExpectedInstancesCount(String outcome, Multiset<String> outcomeCount) {
            int num_labels = outcomeCount.elementSet().size();
            // With fewer than two outcomes there is no smaller class to sum, so the target is 0.
            if (num_labels < 2) {
                return 0;
            }
            // An ascending sort plus limit(n-1) drops the single largest count: a=5, b=2, c=9
            // gives 2+5 = 7, and with coef 1.5, Math.round(10.5) = 11.
            long sum2ndSmallest =
                    outcomeCount.elementSet()
                            .stream()
                            .mapToInt(outcomeCount::count)
                            .sorted()
                            .limit(num_labels - 1L)
                            .sum();
            return (int) Math.round(coef * sum2ndSmallest);
        }
    }

    // Caps an outcome at the mean class count plus one standard deviation
    public static class DownSampleToMeanPlusOneStdev implements IResampleCountFunction {
        @Override
        public int getExpectedInstancesCount(String outcome, Multiset<String> outcomeCount) {
            int numCategories = outcomeCount.elementSet().size();
            // Fewer than two categories gives a target of 0.
            if (numCategories < 2) {
                return 0;
            }


            double sumOccurrencies = 0;
            List<Double> nums = new ArrayList<>();
            for (String element : outcomeCount.elementSet()) {
                int numOccurrence = outcomeCount.count(element);
                nums.add((double) numOccurrence);
                sumOccurrencies += numOccurrence;
            }

            // Uses the population variance. For a=5, b=2, c=9 the mean is 5.333, the variance
            // 8.222 and the stdev 2.867, so the threshold is 8.2; c=9 exceeds it and becomes
            // (int)8.2 = 8, while a and b keep 5 and 2.
            double mean = sumOccurrencies / numCategories;
            double stdDev = Math.sqrt(variance(nums, mean));
            int cntOutcome = outcomeCount.count(outcome);

            if (cntOutcome > (mean + stdDev)) {
                return (int) (mean + stdDev);
            } else {
                return outcomeCount.count(outcome);
            }
        }

        private static double standardDeviation(List<Double> nums, Double mean) {
            if (nums == null || nums.isEmpty()) {
                return 0d;
            }

            double m = mean;
            double var = 0;
            for (double num : nums) {
                var += (num - m) * (num - m);
            }
            var /= nums.size();

            return Math.sqrt(var);
        }

        /**
         * Mean squared deviation divided by nums.size(); null or empty input gives 0.
         */
        private static double variance(List<Double> nums, Double mean) {
            if (nums == null || nums.isEmpty()) {
                return 0d;
            }

            double m = mean;
            double var = 0;
            for (double num : nums) {
                var += (num - m) * (num - m);
            }
            var /= nums.size();

            return var;
        }
    }

    public static class Ratio implements IResampleCountFunction {
        private double ratioValue = 1D;

        public Ratio() {
        }

        public Ratio(double ratioValue) {
            this.ratioValue = ratioValue;
        }

        @Override
        public int getExpectedInstancesCount(String outcome, Multiset<String> outcomeCount) {
            // Scales the outcome's own count and rounds half up: ratio 0.5 with count 9 gives
            // Math.round(4.5) = 5, and the default ratio of 1 keeps the count.
            return (int) Math.round(ratioValue * outcomeCount.count(outcome));
        }
    }

    public static class KeepOriginalCount implements IResampleCountFunction {
        @Override
        public int getExpectedInstancesCount(String outcome, Multiset<String> outcomeCount) {
            // Guava's Multiset.count returns 0 for an absent element, so an outcome with no
            // instances gets a target of 0.
            return outcomeCount.count(outcome);
        }
    }
}
