package com.dorsadex.nlp.uima.workflow.task.meta;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.dorsadex.document.elements.AutoMLField;
import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMLCheckerModelMetaData;
import com.dorsadex.vds.nlp.model.checker.CheckerClassifier;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports all the results of validation performed by CheckerModel and adds
 * attributes to IE-extracted fields.
 */
public class AutoMLCheckerModelValidationAnnotator implements AutoMLProcessor {

    private List<String> subModels;
    private String evalResultDir;
    private AutoMLMetaDataReader<AutoMLCheckerModelMetaData> metaDataReader;

    public AutoMLCheckerModelValidationAnnotator(List<String> subModels, String evalResultDir) {
        this.subModels = subModels;
        this.evalResultDir = evalResultDir;
        // The reader is built at construction time, so subModels and evalResultDir must be set
        // before this call.
        initialize();
    }

    public void initialize() {
        String annotationSubPath = "CheckerModelResult";
        metaDataReader = new AutoMLMetaDataReader<>(subModels, AutoMLCheckerModelMetaData.class,
                evalResultDir, annotationSubPath);
    }

    @Override
    public void process(Document document) {
        Collection<Field> ieExtractedFields = document.findAll(Field.class);
        // Checker results are read only when the document has fields to annotate.
        if (!ieExtractedFields.isEmpty()) {
            Collection<AutoMLCheckerModelMetaData> checkerModelMetaData =
                    metaDataReader.process(document);
            Map<String, RangeMap<Integer, Integer>> checkerResultsPerField =
                    groupCheckerModelResultsByFields(checkerModelMetaData);
            updateFieldsAttributes(ieExtractedFields, checkerResultsPerField);
        }
    }

    /**
     * Fields are matched later by text positions, so checker model results are
     * grouped by field name and then mapped by these positions.
     *
     * Later it is possible to retrieve Checker results for particular location
     * like:
     * result.get(field.getName()).subRangeMap(Range.closed(field.getBegin(),
     * field.getEnd()));
     */
    private Map<String, RangeMap<Integer, Integer>>
            groupCheckerModelResultsByFields(
                    Collection<AutoMLCheckerModelMetaData> metaDataCollection) {
        Map<String, RangeMap<Integer, Integer>> checkerResultsPerField = new HashMap<>();
        metaDataCollection.forEach(metaDataItem -> {
            String fieldName = metaDataItem.getName();
            RangeMap<Integer, Integer> checkerResultsForField = checkerResultsPerField
                    .computeIfAbsent(fieldName, key -> TreeRangeMap.create());
            String validationResultAsString = metaDataItem.getValue();
            // Any value other than "correct", null included, counts as incorrect.
            int validationResultAsInt = "correct".equals(validationResultAsString)
                    ? CheckerClassifier.CORRECT_OUTCOME_INTEGER_VALUE
                    : CheckerClassifier.INCORRECT_OUTCOME_INTEGER_VALUE;
            // Putting a range that overlaps an earlier one replaces the earlier result on the
            // overlap.
            checkerResultsForField.put(
                    Range.closed(metaDataItem.getBegin(), metaDataItem.getEnd()),
                    validationResultAsInt);
        });
        return checkerResultsPerField;
    }

    /**
     * Adds Checker model results to the corresponding fields of the document in
     * form of Attributes On subRangeMap() : if for a filed more than 1 result
     * of Checker model in its range, a specified summary decision rule is
     * applied
     */
    private void updateFieldsAttributes(Collection<Field> fields,
            Map<String, RangeMap<Integer, Integer>> checkerResultsPerField) {
        fields.forEach(field -> {
            String fieldName = field.getName();
            // Fields with no checker results for their name get no attribute.
            RangeMap<Integer, Integer> checkerResults = checkerResultsPerField.get(fieldName);
            if (checkerResults != null) {
                // Results only partly inside the field are clipped to the field range, but each
                // still counts once.
                RangeMap<Integer, Integer> checkerChunksForRange = checkerResults
                        .subRangeMap(Range.closed(field.getBegin(), field.getEnd()));
                // The results are summed. Only a sum above zero marks the field correct, so a zero
                // sum counts as incorrect.
                int checkerSummaryDecision = checkerChunksForRange.asMapOfRanges().values().stream()
                        .mapToInt(Integer::intValue).sum();
                ((AutoMLField) field).addAttribute("validation-result",
                        checkerSummaryDecision > 0 ? "correct" : "incorrect");
            }
        });
    }
}
