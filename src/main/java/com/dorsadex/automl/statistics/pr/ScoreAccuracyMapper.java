/*
 * Aggregates per-field extraction results into score buckets and turns them into cumulative
 * accuracy tables ordered from the highest score down. The constructor adds every document first
 * and only then builds the tables, because each table row carries the field's total gold count,
 * which is complete only after all documents are counted. Later lookups answer which accuracy a
 * score threshold gives and which lowest threshold reaches a target accuracy.
 */
package com.dorsadex.automl.statistics.pr;

import com.dorsadex.automl.statistics.pr.model.AccuracyInfo;
import com.dorsadex.automl.statistics.pr.model.EvaluationDocumentResult;
import com.dorsadex.automl.statistics.pr.model.ScoreCounter;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.mutable.MutableInt;

public class ScoreAccuracyMapper {

    /**
     * Label for "no value": it counts as neither a gold value, an extraction nor a correct result.
     */
    private static final String OUTSIDE = "O";
    private static final int SCORE_SCALE = 6;
    /**
     * Per field, maps each truncated score to its raw counts, kept in descending key order so a
     * walk goes from the highest score down.
     */
    private Map<String, NavigableMap<Double, ScoreCounter>> fieldScoreCounters = new HashMap<>();
    private Map<String, NavigableMap<Double, AccuracyInfo>> fieldScoreAccuracy = new HashMap<>();
    /**
     * Per field, the number of results whose gold label is not OUTSIDE; the same total goes into
     * every row of that field's table.
     */
    private Map<String, MutableInt> fieldGolds = new HashMap<>();

    public ScoreAccuracyMapper(List<EvaluationDocumentResult> documentResults) {
        documentResults.forEach(this::addDocument);
        this.fieldScoreCounters.keySet().forEach(this::buildScoreAccuracyMap);
    }

    public Set<String> getFields() {
        return this.fieldScoreCounters != null ? this.fieldScoreCounters.keySet() : Collections.emptySet();
    }

    public double getAccuracy(String field, double score) {
        // The maps are in descending order, so floorEntry gives the smallest stored score at or
        // above the given score. With keys 0.9, 0.5 and 0.2, a score of 0.6 maps to 0.9. A score
        // above every key yields 0.
        Map.Entry<Double, AccuracyInfo> floorEntry = this.getScoreAccuracyMap(field).floorEntry(score);
        return floorEntry != null ? floorEntry.getValue().getAccuracy() : 0;
    }

    public NavigableMap<Double, AccuracyInfo> getScoreAccuracyMap(String field) {
        if (!this.fieldScoreAccuracy.containsKey(field)) {
            throw new IllegalArgumentException("Field is unsupported");
        }
        return this.fieldScoreAccuracy.get(field);
    }

    /**
     * Returns the lowest score key whose cumulative accuracy is at least the target, or null if
     * none reaches it. With rows 0.9 at 1.0 and 0.5 at 0.75, a target of 0.8 gives 0.9 and a
     * target of 0.7 gives 0.5.
     */
    public Double findMinScoreForAccuracy(String field, Double accuracy) {
        OptionalDouble optionalResultScore = this.getScoreAccuracyMap(field).entrySet().stream()
                .filter(e -> Double.compare(e.getValue().getAccuracy(), accuracy) >= 0)
                .mapToDouble(Map.Entry::getKey)
                .min();

        return optionalResultScore.isPresent() ? optionalResultScore.getAsDouble() : null;
    }

    private void addDocuments(List<EvaluationDocumentResult> documentResults) {
        documentResults.forEach(this::addDocument);
        this.buildScoreAccuracyMaps();
    }

    private void addDocument(EvaluationDocumentResult evaluationDocumentResult) {
        evaluationDocumentResult.getFieldResults().forEach(fieldResult -> {
            fieldScoreCounters.computeIfAbsent(fieldResult.getName(), k -> new TreeMap<>(Collections.reverseOrder()));
            fieldGolds.computeIfAbsent(fieldResult.getName(), k -> new MutableInt());

            Map<Double, ScoreCounter> scoreMap = fieldScoreCounters.get(fieldResult.getName());
            if (scoreMap != null) {
                // Truncates toward zero at six decimals, so 0.12345678 and 0.1234561 share the
                // bucket 0.123456; a bucket is created even when both labels are OUTSIDE.
                Double score = BigDecimal.valueOf(fieldResult.getExtractedScore().doubleValue())
                        .setScale(SCORE_SCALE, BigDecimal.ROUND_DOWN).doubleValue();
                ScoreCounter scoreCounter = scoreMap.get(score);

                if (scoreCounter == null) {
                    scoreCounter = new ScoreCounter(score);
                    scoreMap.put(score, scoreCounter);
                }

                if (!OUTSIDE.equals(fieldResult.getGold())) {
                    fieldGolds.get(fieldResult.getName()).increment();
                }

                if (!OUTSIDE.equals(fieldResult.getExtracted())) {
                    scoreCounter.incrementExtracted();
                }

                // A result counts as correct only when the extracted label equals a gold label
                // that is not OUTSIDE.
                if (fieldResult.getExtracted().equals(fieldResult.getGold()) && !OUTSIDE.equals(fieldResult.getGold())) {
                    scoreCounter.incrementCorrect();
                }
            }
        });
    }

    private void buildScoreAccuracyMaps() {
        this.fieldScoreCounters.keySet().forEach(this::buildScoreAccuracyMap);
    }

    private NavigableMap<Double, AccuracyInfo> buildAccuracyMap(NavigableMap<Double, ScoreCounter> scoreCounters, String fieldName) {
        NavigableMap<Double, AccuracyInfo> accuracyMap = new TreeMap<>(Collections.reverseOrder());

        int extracted = 0;
        int correct = 0;
        // Running totals over the descending walk make each row the accuracy of all results scored
        // at or above its key. For example, buckets 0.9 (2 extracted, 2 correct) and 0.5 (2
        // extracted, 1 correct) give 1.0, then 3 of 4, which is 0.75.
        for (Map.Entry<Double, ScoreCounter> entry : scoreCounters.entrySet()) {
            Double score = entry.getKey();
            ScoreCounter sc = entry.getValue();
            extracted += sc.getExtracted();
            correct += sc.getCorrect();
            // A row with no correct or no extracted results gets accuracy 0 instead of dividing by
            // zero.
            Double accuracy = correct > 0 && extracted > 0 ? ((double) correct) / extracted : 0D;

            accuracyMap.put(score, new AccuracyInfo(accuracy, extracted, fieldGolds.get(fieldName).getValue(), correct));
        }

        return accuracyMap;
    }

    private void buildScoreAccuracyMap(String field) {
        fieldScoreAccuracy.put(field, buildAccuracyMap(fieldScoreCounters.get(field), field));
    }
}
