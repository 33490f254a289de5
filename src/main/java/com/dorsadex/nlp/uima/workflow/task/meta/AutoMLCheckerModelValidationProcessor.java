/*
 * Marks extracted fields of a document as correct or incorrect from chunk-level checker results
 * read out of the evaluation folders. process reads the results only when the document holds at
 * least one field. It groups them by field name into range maps keyed by character span, then sums
 * the chunk outcomes that overlap each field's span into a validation-result attribute. The
 * constructor builds the reader through initialize, so the sub-models and evaluation folder are
 * set before it runs.
 */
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

public class AutoMLCheckerModelValidationProcessor implements AutoMLProcessor {

    private List<String> subModels;
    private String evalResultDir;
    private AutoMLMetaDataReader<AutoMLCheckerModelMetaData> metaDataReader;

    public AutoMLCheckerModelValidationProcessor(List<String> subModels, String evalResultDir) {
        this.subModels = subModels;
        this.evalResultDir = evalResultDir;
        initialize();
    }

    public void initialize() {
        // Results are read from a CheckerModelResult folder below each existing sub-model folder,
        // or below the evaluation folder itself when the list is empty.
        String annotationSubPath = "CheckerModelResult";
        metaDataReader = new AutoMLMetaDataReader<>(subModels, AutoMLCheckerModelMetaData.class, evalResultDir, annotationSubPath);
    }

    @Override
    public void process(Document document) {
        Collection<Field> ieExtractedFields = document.findAll(Field.class);

        // Skipping documents without fields avoids reading result files that nothing would use.
        if (!ieExtractedFields.isEmpty()) {
            Collection<AutoMLCheckerModelMetaData> checkerModelMetaData = metaDataReader.process(document);
            // Group information by field. each group contains chunk-level checker results
            Map<String, RangeMap<Integer, Integer>> checkerResultsPerField = groupCheckerModelResultsByFields(checkerModelMetaData);
            // Update field attributes with checker results for each field
            updateFieldsAttributes(ieExtractedFields, checkerResultsPerField);
        }
    }

    private Map<String, RangeMap<Integer, Integer>> groupCheckerModelResultsByFields(Collection<AutoMLCheckerModelMetaData> metaDataCollection) {
        Map<String, RangeMap<Integer, Integer>> checkerResultsPerField = new HashMap<>();

        metaDataCollection.forEach(metaDataItem -> {
            String fieldName = metaDataItem.getName();
            RangeMap<Integer, Integer> checkerResultsForField = checkerResultsPerField.computeIfAbsent(fieldName, fName -> TreeRangeMap.create());
            String validationResultAsString = metaDataItem.getValue();
            // Any value other than exactly "correct", including null, counts as the incorrect
            // outcome.
            int validationResultAsInt = "correct".equals(validationResultAsString) ? CheckerClassifier.CORRECT_OUTCOME_INTEGER_VALUE : CheckerClassifier.INCORRECT_OUTCOME_INTEGER_VALUE;
            // Spans are closed at both ends; when two chunks of one field overlap, the later put
            // overwrites the shared part, so each position keeps a single outcome.
            checkerResultsForField.put(Range.closed(metaDataItem.getBegin(), metaDataItem.getEnd()), validationResultAsInt);
        });

        return checkerResultsPerField;
    }

    private void updateFieldsAttributes(Collection<Field> fields, Map<String, RangeMap<Integer, Integer>> checkerResultsPerField) {
        fields.forEach(field -> {
            String fieldName = field.getName();
            RangeMap<Integer, Integer> checkerResults = checkerResultsPerField.get(fieldName);
            if (checkerResults != null) {
                RangeMap<Integer, Integer> checkerChunksForRange = checkerResults
                        .subRangeMap(Range.closed(field.getBegin(), field.getEnd()));
                // The outcome integers of all clipped range entries are summed, and the field is
                // called correct only when the sum is positive. A field whose span touches no
                // chunk sums to zero and is marked incorrect. Fields whose name has no results at
                // all are left untouched.
                int checkerSummaryDecision = checkerChunksForRange.asMapOfRanges().values()
                        .stream().mapToInt(Integer::intValue).sum();
                ((AutoMLField) field).addAttribute("validation-result", checkerSummaryDecision > 0 ? "correct" : "incorrect");
            }
        });
    }
}
