/*
 * Scores extracted fields against gold fields one field name at a time and returns an
 * EvaluationFieldResult for each true positive, false positive or false negative. For each name,
 * both lists are grouped by a normalized value. Within a value, extracted fields are matched to
 * gold fields in descending score order. Surplus extracted fields become false positives, and gold
 * fields never claimed become false negatives. The three private builders differ in which side,
 * gold or extracted, they fill and which side they set to the EMPTY label.
 */
package com.dorsadex.vds.util;

import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class EvaluationFieldResultsUtil {

    /**
     * Label written on the side that has no field: as the gold label for false positives, and as
     * the extracted label and score key (with score 0.0) for false negatives.
     */
    protected static final String EMPTY = "O";

    private EvaluationFieldResultsUtil() {

    }

    /**
     * Results come out grouped by field name in fieldNames order. Fields whose name is not in
     * fieldNames are ignored, and a name listed twice is evaluated twice.
     */
    public static List<EvaluationFieldResult> buildFieldResults(List<Field> goldFields,
                                                                List<Field> extractedFields, List<String> fieldNames, String foldName) {
        List<EvaluationFieldResult> fieldResults = new ArrayList<>();

        for (String fieldName : fieldNames) {

            Map<String, List<Field>> goldFieldsMap = goldFields.stream()
                    .filter(f -> f.getName().equals(fieldName))
                    .collect(Collectors.groupingBy(f -> normalizeValue(f.getValue())));

            // Sorting before grouping keeps each value's list highest score first, so the
            // best-scoring duplicates claim the gold matches. With two gold "x" and extracted "x"
            // scored 0.9, 0.7 and 0.5, the first two are true positives and the 0.5 one is a false
            // positive.
            Map<String, List<Field>> extractedFieldsMap = extractedFields.stream()
                    .filter(f -> f.getName().equals(fieldName))
                    .sorted((f1, f2) -> f2.getScore().compareTo(f1.getScore()))
                    .collect(Collectors.groupingBy(f -> normalizeValue(f.getValue())));

            // matched gold fields are removed, so the ones left over are false negatives
            for (String value : new ArrayList<>(extractedFieldsMap.keySet())) {
                List<Field> extractedFieldsPerValue = extractedFieldsMap.get(value);
                List<Field> goldFieldsPerValue = goldFieldsMap.get(value);

                for (Field extractedField : extractedFieldsPerValue) {
                    // Each gold field is consumed by at most one extracted field, and a value with
                    // no gold group at all yields only false positives.
                    if (CollectionUtils.isNotEmpty(goldFieldsPerValue)) {
                        Field goldField = goldFieldsPerValue.remove(0);
                        fieldResults.add(buildTruePositiveResult(extractedField, goldField, foldName));
                    } else {
                        fieldResults.add(buildFalsePositiveResult(extractedField, foldName));
                    }
                }
            }

            // Gold values that no extracted field produced show up here, e.g. one gold "y" with no
            // extracted "y" gives one false negative.
            for (String value : new ArrayList<>(goldFieldsMap.keySet())) {
                for (Field goldFieldPerValue : goldFieldsMap.get(value)) {
                    fieldResults.add(buildFalseNegativeResult(goldFieldPerValue, foldName));
                }
            }
        }
        return fieldResults;
    }

    private static EvaluationFieldResult buildFalseNegativeResult(Field goldField, String foldName) {
        EvaluationFieldResult fieldResult = new EvaluationFieldResult();
        fieldResult.setName(goldField.getName());
        fieldResult.setFoldName(foldName);
        fieldResult.setExtracted(EMPTY);
        fieldResult.setScores(EMPTY, 0.0);
        fieldResult.setGold(goldField.getName());
        fieldResult.setGoldValue(goldField.getValue());
        return fieldResult;
    }

    private static EvaluationFieldResult buildFalsePositiveResult(Field extractedField, String foldName) {
        EvaluationFieldResult fieldResult = new EvaluationFieldResult();
        fieldResult.setName(extractedField.getName());
        fieldResult.setGold(EMPTY);
        fieldResult.setExtracted(extractedField.getName());
        fieldResult.setExtractedValue(extractedField.getValue());
        fieldResult.setScores(extractedField.getName(), extractedField.getScore());
        fieldResult.setFoldName(foldName);
        return fieldResult;
    }

    private static EvaluationFieldResult buildTruePositiveResult(Field extractedField, Field goldField, String foldName) {
        EvaluationFieldResult fieldResult = new EvaluationFieldResult();
        fieldResult.setName(extractedField.getName());
        fieldResult.setFoldName(foldName);
        fieldResult.setGold(goldField.getName());
        fieldResult.setGoldValue(goldField.getValue());
        fieldResult.setExtracted(extractedField.getName());
        fieldResult.setExtractedValue(extractedField.getValue());
        fieldResult.setScores(extractedField.getName(), extractedField.getScore());
        return fieldResult;
    }

    /**
     * Matching key: the value after Utilities.removePuncPrefixSuffixAndTrim, lower-cased, so
     * values that differ only in case compare equal.
     */
    private static String normalizeValue(String value) {
        return Utilities.removePuncPrefixSuffixAndTrim(value).toLowerCase();
    }
}
