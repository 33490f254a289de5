/*
 * Enumerates threshold combinations on a fixed grid of 0.1 to 1.0 per field, without reading the
 * documents. Index i is read as a decimal number, and its digit j plus one, over ten, becomes
 * field j's threshold: with fields [a, b], i = 37 gives a = 0.8 and b = 0.4.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;
import com.dorsadex.vds.statistics.math.pr.model.Thresholds;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class SimpleThresholdsGenerator implements ThresholdsGenerator {
    private static final int MAX_COMBINATION_LIMIT = 10_000_000;

    @Override
    public Set<Thresholds> generate(List<DocumentResult> documentResults, List<String> fields) {
        int fieldsSize = fields.size();
        // 10^n indexes cover the full grid; the cap covers up to seven fields fully, and with more
        // fields the higher-order ones stay at 0.1.
        int count = Math.min((int) Math.pow(10, fieldsSize), MAX_COMBINATION_LIMIT);
        Set<Thresholds> combinations = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            Map<String, Double> thresholds = new HashMap<>();
            for (int j = 0; j < fieldsSize; j++) {
                thresholds.put(fields.get(j), getNthDigit(i, j) / 10.0d);
            }
            combinations.add(Thresholds.of(thresholds));
        }
        return combinations;
    }

    /**
     * Returns the n-th decimal digit of the number plus one:
     * 0 -> 1
     * 1 -> 2
     * ...
     * 9 -> 10
     */
    private int getNthDigit(int number, int n) {
        // divide number by 10^n, and take the last digit
        return ((int) (number / Math.pow(10, n)) % 10) + 1;
    }
}
