package com.dorsadex.nlp.uima.util.calc;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class ConfusionMatrixUtils {
    public static double precision(int quality, int errors) {
        // With no counts at all, precision reports 1 and the methods below report 0, so none of
        // them divides by zero.
        if (quality == 0 && errors == 0) {
            return 1;
        }
        // The cast comes before the division, so integer division cannot truncate: 3 and 1 give
        // 0.75, not 0.
        return (double) quality / (quality + errors);
    }

    public static double recall(int quality, int errors) {
        if (quality == 0 && errors == 0) {
            return 0;
        }
        return (double) quality / (quality + errors);
    }

    public static double falsePositiveRate(int quality, int errors) {
        if (quality == 0 && errors == 0) {
            return 0;
        }
        return (double) quality / (quality + errors);
    }

    public static double truePositiveRate(int quality, int errors) {
        return falsePositiveRate(quality, errors);
    }

    public static long positiveCount(List<Pair<Double, String>> data, String positive) {
        return data.stream().filter(pair -> positive.equals(pair.getRight())).count();
    }

    public static long negativeCount(List<Pair<Double, String>> data, String positive) {
        return data.stream().filter(pair -> !positive.equals(pair.getRight())).count();
    }

    /**
     * Compare pair by score from low to high value
     * @param data paired score to sorting
     * @return sorted pair
     */
    public static List<Pair<Double, String>> sortPointsByScore(List<Pair<Double, String>> data) {
        // Sorts the given list in place and returns that same list. A null score throws when
        // compared.
        data.sort((o1, o2) -> o1.getLeft().compareTo(o2.getLeft()));
        return data;
    }

    /**
     * Compare pair by score from high to low value
     * @param data paired score to sorting
     * @return sorted pair
     */
    public static List<Pair<Double, String>> reverseSortPointsByScore(List<Pair<Double, String>> data) {
        // Same as above, with the operands swapped so the highest score comes first.
        data.sort((o1, o2) -> o2.getLeft().compareTo(o1.getLeft()));
        return data;
    }
}
