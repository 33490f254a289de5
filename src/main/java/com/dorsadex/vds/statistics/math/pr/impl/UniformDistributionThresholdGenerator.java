/*
 * Picks threshold combinations from the extracted scores actually seen for each field rather than
 * from a fixed grid. The target count comes from CombinationsLimitCalculator given the document
 * and field counts. generate first adds a balanced sweep through each field's sorted scores,
 * ending with the all-maximum combination, then fills the rest at random. When a
 * ScoreAccuracyMapper is supplied, each field's candidates stop at the lowest score that reaches
 * full cumulative accuracy.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;
import com.dorsadex.vds.statistics.math.pr.model.Thresholds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

@Deprecated
public class UniformDistributionThresholdGenerator implements ThresholdsGenerator {

    /**
     * Null unless passed in, in which case no upper bound is applied.
     */
    private ScoreAccuracyMapper scoreAccuracyMapper;
    private CombinationsLimitCalculator combinationsLimitCalculator;

    public UniformDistributionThresholdGenerator() {
        this(new CombinationsLimitCalculator(), null);
    }

    public UniformDistributionThresholdGenerator(int maxLimit) {
        this(new CombinationsLimitCalculator(maxLimit), null);
    }


    public UniformDistributionThresholdGenerator(CombinationsLimitCalculator combinationsLimitCalculator) {
        this(combinationsLimitCalculator, null);
    }

    public UniformDistributionThresholdGenerator(ScoreAccuracyMapper scoreAccuracyMapper) {
        this(new CombinationsLimitCalculator(), scoreAccuracyMapper);
    }

    public UniformDistributionThresholdGenerator(CombinationsLimitCalculator combinationsLimitCalculator, ScoreAccuracyMapper scoreAccuracyMapper) {
        this.combinationsLimitCalculator = combinationsLimitCalculator;
        this.scoreAccuracyMapper = scoreAccuracyMapper;
    }

    @Override
    public Set<Thresholds> generate(List<DocumentResult> documentResults, List<String> fields) {
        int combinations = combinationsLimitCalculator.calculate(documentResults.size(), fields.size());
        Map<String, List<Double>> fieldScores = findFieldScores(documentResults, fields);

        System.out.println("combinations: " + combinations);

        // Insertion order keeps balanced combinations first; the count is a target, since random
        // picks equal to earlier ones are kept once and a negative remainder adds none.
        Set<Thresholds> thresholds = new LinkedHashSet<>();
        Set<Thresholds> balancedThresholds = selectBalancedThresholds(fields, fieldScores);
        thresholds.addAll(balancedThresholds);

        // fill the remaining combinations with randomly picked thresholds
        Set<Thresholds> randomThresholds = selectRandomThresholds(combinations - balancedThresholds.size(), fields, fieldScores);
        thresholds.addAll(randomThresholds);

        return thresholds;
    }

    private Map<String, List<Double>> findFieldScores(List<DocumentResult> documentResults, List<String> fields) {
        Map<String, List<Double>> fieldScores = new LinkedHashMap<>();

        fields.forEach(field -> {
            // Full accuracy means a target of 1; null when no mapper is set or no score reaches
            // it.
            Double upperBound = scoreAccuracyMapper != null ? scoreAccuracyMapper.findMinScoreForAccuracy(field, 1d) : null;

            // A TreeSet sorts each field's scores ascending and drops duplicates; a non-null bound
            // is itself a candidate.
            Set<Double> scores = new TreeSet<>();
            if (upperBound != null) {
                scores.add(upperBound);
            }
            documentResults.forEach(doc -> doc.getFieldResults().forEach(fieldResult -> {
                // calculate score for specified field only
                if (field.equals(fieldResult.getName()) && !"O".equals(fieldResult.getExtracted())) {
                    final Double score = fieldResult.getExtractedScore();
                    // keep only scores not above the minimal score that gives full accuracy
                    if ((upperBound == null) || (Double.compare(upperBound, fieldResult.getExtractedScore()) >= 0)) {
                        scores.add(score);
                    }
                }
            }));
            // A field with no extracted values gets an empty list, later read as threshold 0.
            fieldScores.put(field, new ArrayList<>(scores));
        });

        return fieldScores;
    }

    private Set<Thresholds> selectBalancedThresholds(List<String> fields, Map<String, List<Double>> scores) {
        Set<Thresholds> thresholds = new LinkedHashSet<>();

        int size = scores.values().stream().mapToInt(List::size).max().orElse(0);

        // Only size - 1 steps run because the last step, the maximum of every list, comes from
        // selectMaxThreshold. Example: a with 4 scores and b with 2 gives index pairs (0,0),
        // (1,0), (2,1), then the maximum pair (3,1).
        for (int i = 0; i < size - 1; i++) {
            Map<String, Double> combination = new HashMap<>();
            for (String field : fields) {
                List<Double> fieldScores = scores.get(field);
                // select proportional item in current list
                int idx = (int) (i * ((double) fieldScores.size() / size));
                // An empty score list gives 0, since index 0 is then out of range.
                combination.put(field, fieldScores.size() > idx ? fieldScores.get(idx) : 0d);
            }
            thresholds.add(Thresholds.of(combination));
        }

        // take max score for all fields
        thresholds.add(selectMaxThreshold(fields, scores));

        return thresholds;
    }

    private Thresholds selectMaxThreshold(List<String> fields, Map<String, List<Double>> scores) {
        Map<String, Double> combination = new HashMap<>();
        for (String field : fields) {
            List<Double> fieldScores = scores.get(field);
            // Lists are sorted ascending, so this is each field's last score; 0 for an empty list.
            combination.put(field, fieldScores.stream().mapToDouble(value -> value).max().orElse(0d));
        }
        return Thresholds.of(combination);
    }

    private Set<Thresholds> selectRandomThresholds(int size, List<String> fields, Map<String, List<Double>> scores) {
        Set<Thresholds> combinations = new LinkedHashSet<>();
        // Unseeded, so the random part differs between runs.
        Random random = new Random();

        for (int i = 0; i < size; i++) {
            Map<String, Double> combination = new HashMap<>();
            for (String field : fields) {
                List<Double> fieldScores = scores.get(field);

                // Each field picks independently and uniformly from its candidates, 0 when it has
                // none.
                Double score = !fieldScores.isEmpty() ? fieldScores.get(random.nextInt(fieldScores.size())) : 0d;
                combination.put(field, score);
            }
            combinations.add(Thresholds.of(combination));
        }

        return combinations;
    }
}
