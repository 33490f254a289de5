/*
 * Matches extracted fields against gold fields for each requested field name and turns every
 * pairing into a FieldResult row. For each name, both lists are filtered to that name and grouped
 * by a normalized value (Utilities.removePuncPrefixSuffixAndTrim, then lowercased). Each extracted
 * field, taken in descending score order within its value group, consumes one gold field with the
 * same normalized value and becomes a true positive, or a false positive when none is left. Gold
 * fields still unconsumed afterwards become false negatives, and EMPTY marks the missing side of
 * those unmatched rows.
 */
package com.dorsadex.vds.util;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class FieldResultsUtil {

    /**
     * Used as the gold or extracted name, and as the score key, on rows that have no counterpart
     * on that side.
     */
    protected static final String EMPTY = "O";

    private FieldResultsUtil() {
        // utils class
    }

    /**
     *
     * @param goldFields list of actual fields
     * @param extractedFields list of extracted fields
     * @param fieldNames filtered fields by which we can build field results
     * @param foldName fold name
     * @return list of field results for given fieldNames
     */
    public static List<FieldResult> buildFieldResults(List<Field> goldFields, List<Field> extractedFields, List<String> fieldNames, String foldName) {
        List<FieldResult> fieldResults = new ArrayList<>();

        for (String fieldName : fieldNames) {
            // The per-value lists built here are consumed by remove(0) in the matching loop, so
            // whatever remains in this map afterwards is exactly the unmatched gold fields.
            Map<String, List<Field>> goldFieldsMap = goldFields.stream()
                    .filter(f -> f.getName().equals(fieldName))
                    .collect(Collectors.groupingBy(f -> normalizeValue(f.getValue())));
            // note: extracted fields are sorted by score, so higher-scored ones are matched with gold fields first
            Map<String, List<Field>> extractedFieldsMap = extractedFields.stream()
                    .filter(f -> f.getName().equals(fieldName))
                    .sorted((f1, f2) -> f2.getScore().compareTo(f1.getScore()))
                    .collect(Collectors.groupingBy(f -> normalizeValue(f.getValue())));

            // groupingBy keeps encounter order inside each group, so every extracted list is
            // already score-descending. Example: two gold fields and three extracted fields share
            // a normalized value, so the two highest-scored extracted fields become true positives
            // and the third becomes a false positive.
            for (String value : new ArrayList<>(extractedFieldsMap.keySet())) {
                List<Field> extractedFieldsPerValue = extractedFieldsMap.get(value);
                // Null when no gold field has this normalized value; isNotEmpty treats null and an
                // exhausted list alike, so every extracted field in the group becomes a false
                // positive.
                List<Field> goldFieldsPerValue = goldFieldsMap.get(value);
                for (Field extractedField : extractedFieldsPerValue) {
                    if (CollectionUtils.isNotEmpty(goldFieldsPerValue)) {
                        // Removing from the list held in goldFieldsMap is what keeps a matched
                        // gold field out of the false-negative pass below.
                        Field goldField = goldFieldsPerValue.remove(0);
                        fieldResults.add(buildTruePositiveResult(extractedField, goldField, foldName));
                    } else {
                        fieldResults.add(buildFalsePositiveResult(extractedField, foldName));
                    }
                }
            }

            // gold values which were not matched by any extracted field are shown as false negative
            for (String value : new ArrayList<>(goldFieldsMap.keySet())) {
                // Lists fully emptied by matching add nothing here. Rows for each name therefore
                // come out with true and false positives first, then false negatives, and value
                // groups follow HashMap iteration order.
                for (Field goldFieldPerValue : goldFieldsMap.get(value)) {
                    fieldResults.add(buildFalseNegativeResult(goldFieldPerValue, foldName));
                }
            }
        }
        return fieldResults;
    }

    /**
     * The extracted side and score key are set to EMPTY, with a score of 0.
     */
    private static FieldResult buildFalseNegativeResult(Field goldField, String foldName) {
        FieldResult fieldResult = new FieldResult();
        fieldResult.setName(goldField.getName());
        fieldResult.setFoldName(foldName);
        fieldResult.setExtracted(EMPTY);
        fieldResult.setScores(EMPTY, 0D);
        fieldResult.setGold(goldField.getName());
        fieldResult.setGoldValue(goldField.getValue());
        return fieldResult;
    }

    /**
     * The gold side is EMPTY; the score is keyed by the field name and carries the extracted
     * field's own score.
     */
    private static FieldResult buildFalsePositiveResult(Field extractedField, String foldName) {
        FieldResult fieldResult = new FieldResult();
        fieldResult.setName(extractedField.getName());
        fieldResult.setGold(EMPTY);
        fieldResult.setExtracted(extractedField.getName());
        fieldResult.setExtractedValue(extractedField.getValue());
        fieldResult.setScores(extractedField.getName(), extractedField.getScore());
        fieldResult.setFoldName(foldName);
        return fieldResult;
    }

    /**
     * Both sides are filled in; extracted and gold names are equal here because both lists were
     * filtered by the same name.
     */
    private static FieldResult buildTruePositiveResult(Field extractedField, Field goldField, String foldName) {
        FieldResult fieldResult = new FieldResult();
        fieldResult.setName(extractedField.getName());
        fieldResult.setFoldName(foldName);
        fieldResult.setGold(goldField.getName());
        fieldResult.setGoldValue(goldField.getValue());
        fieldResult.setExtracted(extractedField.getName());
        fieldResult.setExtractedValue(extractedField.getValue());
        fieldResult.setScores(extractedField.getName(), extractedField.getScore());
        return fieldResult;
    }

    private static String normalizeValue(String value) {
        return Utilities.removePuncPrefixSuffixAndTrim(value).toLowerCase();
    }

}
