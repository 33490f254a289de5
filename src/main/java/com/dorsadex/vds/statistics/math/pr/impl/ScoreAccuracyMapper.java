/*
 * Builds, for every field seen in the document results, a table from extracted score to cumulative
 * accuracy at that score and above, and answers lookups against it. The constructor does all the
 * work: collectScores tallies extractions and correct extractions per truncated score and gold
 * values per field, then calculateAccuracy turns the tallies into running sums in descending score
 * order. getAccuracy, getScoreAccuracyMap and findMinScoreForAccuracy throw
 * IllegalArgumentException for a field that never appeared.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.mutable.MutableInt;

public class ScoreAccuracyMapper {

    private static final int SCORE_SCALE = 6;

    /**
     * Per field, ScoreCounter tallies keyed by truncated score, highest score first.
     */
    private Map<String, TreeMap<Double, ScoreCounter>> fieldScoreCounters;
    /**
     * Per field, cumulative AccuracyInfo keyed by the same scores, also highest first.
     */
    private Map<String, TreeMap<Double, AccuracyInfo>> fieldScoreAccuracy;
    /**
     * Per field, the number of field results whose gold value is not "O", at any score.
     */
    private Map<String, MutableInt> fieldGolds;


    public ScoreAccuracyMapper(List<DocumentResult> documentResults) {
        this.fieldScoreCounters = new HashMap<>();
        this.fieldScoreAccuracy = new HashMap<>();
        this.fieldGolds = new HashMap<>();

        createMapping(documentResults);
    }

    public Set<String> getFields() {
        // Returns the key set view of the counter map, holding each field name met during
        // construction.
        return fieldScoreCounters != null ? fieldScoreCounters.keySet() : Collections.emptySet();
    }

    /**
     * In the descending map, floorEntry returns the smallest stored score not below the given
     * one. Example: with keys 0.9 and 0.5, a score of 0.7 reads the 0.9 entry. A score above every
     * key gives 0.
     */
    public double getAccuracy(String field, double score) {
        Map.Entry<Double, AccuracyInfo> floorEntry = getScoreAccuracyMap(field).floorEntry(score);
        return floorEntry != null ? floorEntry.getValue().getAccuracy() : 0d;
    }

    public TreeMap<Double, AccuracyInfo> getScoreAccuracyMap(String field) {
        if (!fieldScoreAccuracy.containsKey(field)) {
            throw new IllegalArgumentException("Field is unsupported");
        }
        return fieldScoreAccuracy.get(field);
    }

    public Double findMinScoreForAccuracy(String field, Double accuracy) {
        // Scans every entry and keeps the lowest score whose cumulative accuracy reaches the
        // target; with 0.9 at accuracy 1.0 and 0.5 at 0.75, a target of 1.0 gives 0.9. Returns
        // null when no entry qualifies.
        OptionalDouble minScore = getScoreAccuracyMap(field).entrySet().stream()
                .filter(entry -> Double.compare(entry.getValue().getAccuracy(), accuracy) >= 0)
                .mapToDouble(Map.Entry::getKey)
                .min();

        return minScore.isPresent() ? minScore.getAsDouble() : null;
    }

    private void createMapping(List<DocumentResult> documentResults) {
        documentResults.forEach(this::collectScores);
        calculateAccuracy();
    }

    private void collectScores(DocumentResult documentResult) {
        documentResult.getFieldResults().forEach(fieldResult -> { // NOSONAR
            // Both maps get an entry for every field name met, even when all its values are "O",
            // so such a field still appears with zero counts.
            fieldScoreCounters.computeIfAbsent(fieldResult.getName(), k -> new TreeMap<>(Collections.reverseOrder()));
            fieldGolds.computeIfAbsent(fieldResult.getName(), k -> new MutableInt());

            final Map<Double, ScoreCounter> scoreCounterMap = fieldScoreCounters.get(fieldResult.getName());
            if (scoreCounterMap != null) {
                // Scores are cut, not rounded, to six decimals, so close scores share one bucket.
                // new BigDecimal takes the exact binary double, so 0.3 is stored as 0.299999.
                Double extractedScore = new BigDecimal(fieldResult.getExtractedScore()).setScale(SCORE_SCALE, BigDecimal.ROUND_DOWN).doubleValue();
                ScoreCounter scoreCounter = scoreCounterMap.get(extractedScore);
                if (scoreCounter == null) {
                    scoreCounter = new ScoreCounter(extractedScore);
                    scoreCounterMap.put(extractedScore, scoreCounter);
                }

                if (!"O".equals(fieldResult.getGold())) {
                    fieldGolds.get(fieldResult.getName()).increment();
                }
                if (!"O".equals(fieldResult.getExtracted())) {
                    scoreCounter.incrementExtracted();
                }

                // A correct extraction needs the extracted value to equal a gold value other than
                // "O"; matching "O" values count as neither.
                if (fieldResult.getExtracted().equals(fieldResult.getGold()) && !"O".equals(fieldResult.getGold())) {
                    scoreCounter.incrementCorrect();
                }
            }
        });

    }

    private void calculateAccuracy() {
        fieldScoreCounters.keySet().forEach(field ->
                fieldScoreAccuracy.put(field, calculateFieldAccuracy(fieldScoreCounters.get(field), field))
        );
    }

    private TreeMap<Double, AccuracyInfo> calculateFieldAccuracy(TreeMap<Double, ScoreCounter> scoreCounterMap, String name) {
        TreeMap<Double, AccuracyInfo> scoreAccuracyMap = new TreeMap<>(Collections.reverseOrder());

        int extracted = 0;
        int correct = 0;
        // Entries arrive highest score first, so the running sums make each entry cover its score
        // and all higher ones. Example: 0.9 with 2 extracted and 2 correct, then 0.5 with 2
        // extracted and 1 correct, gives accuracy 1.0 at 0.9 and 3/4 = 0.75 at 0.5.
        for (Map.Entry<Double, ScoreCounter> scoreEntry : scoreCounterMap.entrySet()) {
            Double score = scoreEntry.getKey();
            ScoreCounter scoreCounter = scoreEntry.getValue();
            extracted += scoreCounter.getExtracted();
            correct += scoreCounter.getCorrect();

            Double accuracy = correct > 0 && extracted > 0 ? (double) correct / extracted : 0d;
            // Gold is the field total, the same in every entry, so recall never falls as the score
            // falls.
            AccuracyInfo accuracyInfo = new AccuracyInfo(accuracy, extracted, fieldGolds.get(name).getValue(), correct);
            scoreAccuracyMap.put(score, accuracyInfo);
        }

        return scoreAccuracyMap;
    }

    /**
     * Cumulative snapshot for one score: accuracy is correct over extracted, stored with the
     * counts it came from.
     */
    public static class AccuracyInfo {
        private double accuracy;
        private int extracted;
        private int gold;
        private int correct;

        public AccuracyInfo(Double accuracy, int extracted, int gold, int correct) {
            this.accuracy = accuracy;
            this.extracted = extracted;
            this.gold = gold;
            this.correct = correct;
        }

        @Override
        public boolean equals(Object o) { //NOSONAR
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AccuracyInfo that = (AccuracyInfo) o;

            if (Double.compare(that.accuracy, accuracy) != 0) return false;
            if (extracted != that.extracted) return false;
            if (gold != that.gold) return false;
            return correct == that.correct;
        }

        @Override
        public int hashCode() { //NOSONAR
            return Objects.hash(accuracy, extracted, gold, correct);
        }

        public double getRecall() {
            // Correct over gold, or 0 when either is zero; 3 correct of 4 gold gives 0.75.
            return correct > 0 && gold > 0 ? (double) correct / gold : 0d;
        }


        public double getAccuracy() {
            return accuracy;
        }

        public void setAccuracy(double accuracy) {
            this.accuracy = accuracy;
        }

        public int getExtracted() {
            return extracted;
        }

        public void setExtracted(int extracted) {
            this.extracted = extracted;
        }

        public int getGold() {
            return gold;
        }

        public void setGold(int gold) {
            this.gold = gold;
        }

        public int getCorrect() {
            return correct;
        }

        public void setCorrect(int correct) {
            this.correct = correct;
        }
    }
}
