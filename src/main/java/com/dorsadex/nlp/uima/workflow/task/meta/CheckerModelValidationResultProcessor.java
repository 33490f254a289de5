/*
 * Marks extracted fields as correct or incorrect using checker model results from the same
 * document. process stops early if either collection is empty. Otherwise it first groups the
 * checker results by name into range maps over character offsets. Then, for each field, it takes
 * the entries of the same-named map that overlap the field's span and writes a validation-result
 * attribute from the sum of their outcome values.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.dorsadex.document.elements.AutoMLField;
import com.dorsadex.nlp.automl.checkermodel.CheckerModelResult;
import com.dorsadex.vds.nlp.model.checker.CheckerClassifier;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CheckerModelValidationResultProcessor implements AutoMLProcessor {
    @Override
    public void process(Document document) {
        Collection<CheckerModelResult> checkerModelResults = document.findAll(CheckerModelResult.class);
        if (checkerModelResults.isEmpty()) {
            return;
        }

        Collection<Field> ieExtractionFields = document.findAll(Field.class);
        if (ieExtractionFields.isEmpty()) {
            return;
        }

        Map<String, RangeMap<Integer, Integer>> checkerResultsPerField = groupCheckerModelResultsByFields(checkerModelResults);
        // for each search results retrieve all overlapped from checker model processing results,
        // sum up them and apply the summary decision to the search result
        addCheckerValidationResultToFields(ieExtractionFields, checkerResultsPerField);
    }

    // transform Checker model search results into Map [field name : Sum map [(borders in range) : validation(int)]
    private Map<String, RangeMap<Integer, Integer>> groupCheckerModelResultsByFields(Collection<CheckerModelResult> chunks) {
        Map<String, RangeMap<Integer, Integer>> checkerResultsPerField = new HashMap<>();
        chunks.forEach(checkerModelChunk -> {
            String fieldName = checkerModelChunk.getName();
            RangeMap<Integer, Integer> checkerResultsForField = checkerResultsPerField.computeIfAbsent(fieldName,
                    key -> TreeRangeMap.create());
            String validationResultAsString = checkerModelChunk.getValue();
            // Only the exact string "correct" maps to the correct outcome value; any other value,
            // null included, counts as incorrect.
            int validationResultAsNumber =
                    "correct".equals(validationResultAsString) ? CheckerClassifier.CORRECT_OUTCOME_INTEGER_VALUE : CheckerClassifier.INCORRECT_OUTCOME_INTEGER_VALUE;
            // TreeRangeMap.put replaces whatever part of an earlier range it overlaps, so within
            // one name a later chunk wins there: putting [0,10] then [5,15] leaves [0,5) with the
            // first value and [5,15] with the second.
            checkerResultsForField.put(Range.closed(checkerModelChunk.getBegin(), checkerModelChunk.getEnd()), validationResultAsNumber);
        });
        return checkerResultsPerField;
    }

    private void addCheckerValidationResultToFields(Collection<Field> fields,
                                                    Map<String, RangeMap<Integer, Integer>> checkerResultsPerField) {
        fields.forEach(field -> {
            String fieldName = field.getName();
            RangeMap<Integer, Integer> checkerResults = checkerResultsPerField.get(fieldName);
            // Fields whose name has no checker results are left untouched.
            if (checkerResults != null) {
                // subRangeMap keeps entries that overlap the closed field span, clipped to it, so
                // a checker chunk only partly inside the field still counts.
                RangeMap<Integer, Integer> checkerChunksForRange = checkerResults.subRangeMap(
                        Range.closed(field.getBegin(), field.getEnd()));
                // Each remaining range entry adds its value once, whatever its length. With no
                // overlapping entries the field is left without the attribute.
                int checkerSummaryDecision = checkerChunksForRange.asMapOfRanges().values()
                        .stream()
                        .mapToInt(Number::intValue)
                        .sum();
                // A positive sum gives "correct" and zero or a negative sum gives "incorrect"; the
                // cast requires every field that reaches this point to be an AutoMLField.
                if (!checkerChunksForRange.asMapOfRanges().isEmpty()) {
                    ((AutoMLField) field).addAttribute("validation-result",
                            checkerSummaryDecision > 0 ? "correct" : "incorrect");
                }
            }
        });
    }
}
