/*
 * Builds an accuracy-to-rate curve from per-field score statistics. The constructor regroups each
 * field's score map by accuracy, highest accuracy first. calculate then sweeps accuracy from 0 to
 * 1 in 0.005 steps. At each step it sums gold and correct counts across all fields, taking each
 * field's lowest recorded accuracy that still reaches the step, and divides total correct by total
 * gold.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.dorsadex.vds.statistics.math.pr.model.DocumentPoint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AccuracyRatePointCalculator {
    private ScoreAccuracyMapper scoreAccuracyMapper;
    private Collection<String> fields;
    /**
     * Per field, maps accuracy to statistics in descending accuracy order; each field from the
     * mapper gets an entry during construction.
     */
    private HashMap<String, TreeMap<Double, ScoreAccuracyMapper.AccuracyInfo>> fieldAccuracies = new HashMap<>();
    private static final double ACCURACY_DELTA = 0.005;

    public AccuracyRatePointCalculator(ScoreAccuracyMapper scoreAccuracyMapper) {
        this.scoreAccuracyMapper = scoreAccuracyMapper;
        this.fields = scoreAccuracyMapper.getFields();
        aggregateAccuracies();
    }

    public List<DocumentPoint> calculate() {
        List<DocumentPoint> points = new ArrayList<>();
        BigDecimal accuracy = BigDecimal.ZERO;
        BigDecimal delta = BigDecimal.valueOf(ACCURACY_DELTA);
        // BigDecimal steps keep the sweep exact, giving 201 points from 0.000 to 1.000 inclusive.
        while (accuracy.doubleValue() <= 1) {
            points.add(calculatePoint(accuracy));
            accuracy = accuracy.add(delta);
        }
        return points;
    }

    /**
     * Walks from highest to lowest accuracy. An entry whose recall falls below that of the entry
     * just before it takes over that entry's extracted, gold and correct counts. The map must be
     * non-empty, because the first next() throws NoSuchElementException otherwise.
     */
    protected TreeMap<Double, ScoreAccuracyMapper.AccuracyInfo> normalize(TreeMap<Double, ScoreAccuracyMapper.AccuracyInfo> accuracyInfoMap) {
        Iterator<ScoreAccuracyMapper.AccuracyInfo> iterator = accuracyInfoMap.values().iterator();
        ScoreAccuracyMapper.AccuracyInfo curr = iterator.next();
        while (iterator.hasNext()) {
            ScoreAccuracyMapper.AccuracyInfo prev = curr;
            curr = iterator.next();
            if (curr.getRecall() < prev.getRecall()) {
                curr.setExtracted(prev.getExtracted());
                curr.setGold(prev.getGold());
                curr.setCorrect(prev.getCorrect());
            }
        }
        return accuracyInfoMap;
    }

    private DocumentPoint calculatePoint(BigDecimal accuracy) {
        int gold = 0, correct = 0;
        for (String field : fields) {
            // In this reversed map, floorKey returns the lowest accuracy at or above the target:
            // keys 0.9, 0.7 and 0.5 with target 0.6 give 0.7.
            Double nearestAccuracy = fieldAccuracies.get(field).floorKey(accuracy.doubleValue());
            if (nearestAccuracy != null) {
                ScoreAccuracyMapper.AccuracyInfo info = fieldAccuracies.get(field).get(nearestAccuracy);
                if (info != null) {
                    gold += info.getGold();
                    correct += info.getCorrect();
                }
            } else {
                // When the target is above every recorded accuracy, only the gold count of the
                // highest-accuracy entry is added, so the field adds no correct results.
                ScoreAccuracyMapper.AccuracyInfo info = fieldAccuracies.get(field).values().iterator().next();
                gold += info.getGold();
            }
        }
        // The rate is zero when nothing is correct or no gold exists, which also avoids dividing
        // by zero.
        double rate =  (correct > 0 && gold > 0 ) ? (double)correct / gold : 0.0;
        DocumentPoint documentPoint = DocumentPoint.of(accuracy.doubleValue(), rate);
        documentPoint.setRate(rate);
        documentPoint.setAccuracy(accuracy.doubleValue());
        return documentPoint;
    }

    private void aggregateAccuracies() {
        for (String field: fields) {
            TreeMap<Double, ScoreAccuracyMapper.AccuracyInfo> scoreAccuracyMap = scoreAccuracyMapper.getScoreAccuracyMap(field);
            TreeMap<Double, ScoreAccuracyMapper.AccuracyInfo> accuracyToAccuracyInfoMap = new TreeMap<>(Collections.<Double>reverseOrder());
            for (Map.Entry<Double, ScoreAccuracyMapper.AccuracyInfo> entry: scoreAccuracyMap.entrySet()) {
                // Several scores can share one accuracy; the entry with the greatest recall is
                // kept, and on equal recall the first one seen stays.
                ScoreAccuracyMapper.AccuracyInfo accuracyInfo = accuracyToAccuracyInfoMap.get(entry.getValue().getAccuracy());
                if (accuracyInfo == null) {
                    accuracyToAccuracyInfoMap.put(entry.getValue().getAccuracy(), entry.getValue());
                } else if (entry.getValue().getRecall() > accuracyInfo.getRecall()) {
                    accuracyToAccuracyInfoMap.put(entry.getValue().getAccuracy(), entry.getValue());
                }
            }
            fieldAccuracies.put(field, normalize(accuracyToAccuracyInfoMap));
        }
    }
}
