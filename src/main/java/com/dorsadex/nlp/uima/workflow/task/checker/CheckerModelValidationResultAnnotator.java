/*
 * Labels each extraction field in a chosen view as "correct" or "incorrect" by combining the
 * checker results that overlap it. process first indexes checker results by name into offset range
 * maps, then looks up each extraction field by its own name. It sums the values of the overlapping
 * pieces and writes the verdict back as the field's "validation-result" attribute. Fields whose
 * name has no checker results are left untouched.
 */
package com.dorsadex.nlp.uima.workflow.task.checker;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.dorsadex.nlp.uima.types.CheckerModelResult;
import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.vds.nlp.model.checker.CheckerClassifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Aggregates annotations of CheckerModelResult as they may exceed the field boundaries and
 * adds aggregated attribute 'validation-result' for the fields.
 */
public class CheckerModelValidationResultAnnotator extends JCasAnnotator_ImplBase {
    /**
     * Names the CAS view that both annotation types are read from and the attribute updates are
     * written to.
     */
    @ConfigurationParameter(name = "viewName",
            description = "view name")
    private String viewName;

    /**
     * Builds a uimaFIT engine description that binds viewName to this annotator.
     */
    public static AnalysisEngineDescription getDescription(String viewName) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                CheckerModelValidationResultAnnotator.class,
                "viewName", viewName
        );
    }

    @Override
    public void process(JCas jCas) {

        // The false flag asks JCasUtil.getView not to create the view if it is missing.
        JCas cas = JCasUtil.getView(jCas, viewName, false);
        Collection<CheckerModelResult> checkerModelResults = JCasUtil.select(cas,
                CheckerModelResult.class);
        // If either annotation type is absent, nothing is written at all, so no field gets a
        // validation-result.
        if (checkerModelResults.isEmpty()) return;

        Collection<ExtractionTagAnnotation> ieExtractionFields = JCasUtil.select(cas, ExtractionTagAnnotation.class);
        if (ieExtractionFields.isEmpty()) return;

        Map<String, RangeMap<Integer, Integer>> checkerResultsPerField = groupCheckerModelResultsByFields(checkerModelResults);
        addCheckerValidationResultToFields(cas, ieExtractionFields, checkerResultsPerField);
    }

    private Map<String, RangeMap<Integer, Integer>> groupCheckerModelResultsByFields(Collection<CheckerModelResult> chunks) {
        Map<String, RangeMap<Integer, Integer>> checkerResultsPerField = new HashMap<>();
        chunks.forEach(checkerModelChunk -> {
            String fieldName = checkerModelChunk.getName();
            // Results are grouped by getName, which must match ExtractionTagAnnotation.getName for
            // a field to be matched.
            RangeMap<Integer, Integer> checkerResultsForField = checkerResultsPerField.computeIfAbsent(fieldName,
                    key -> TreeRangeMap.create());
            String validationResultAsString = checkerModelChunk.getValue();
            // Only the exact string "correct" maps to the correct outcome; any other value,
            // including null, maps to the incorrect outcome.
            int validationResultAsNumber = "correct".equals(validationResultAsString) ?
                    CheckerClassifier.CORRECT_OUTCOME_INTEGER_VALUE :
                    CheckerClassifier.INCORRECT_OUTCOME_INTEGER_VALUE;
            // TreeRangeMap.put overwrites any part of an earlier range that the new one covers.
            // With chunks [0,10] and then [5,15], the first chunk shrinks to [0,5), so the later
            // chunk wins where they overlap.
            checkerResultsForField.put(Range.closed(checkerModelChunk.getBegin(), checkerModelChunk.getEnd()),
                    validationResultAsNumber);
        });
        return checkerResultsPerField;
    }

    private void addCheckerValidationResultToFields(JCas cas,
                                                    Collection<ExtractionTagAnnotation> fields,
                                                    Map<String, RangeMap<Integer, Integer>> checkerResultsPerField) {
        fields.forEach(field -> {
            String fieldName = field.getName();
            RangeMap<Integer, Integer> checkerResults = checkerResultsPerField.get(fieldName);
            if (checkerResults != null) {
                // The sub-map clips pieces to the field's closed range. Because both ranges are
                // closed, a chunk [0,5] still adds its value to a field [5,9] through the single
                // point [5,5].
                RangeMap<Integer, Integer> checkerChunksForRange = checkerResults.subRangeMap(
                        Range.closed(field.getBegin(), field.getEnd()));
                // Each clipped piece adds its value once, so a chunk split in two by an overwrite
                // counts twice. With no overlapping piece the sum is 0, which yields "incorrect".
                int checkerSummaryDecision = checkerChunksForRange.asMapOfRanges()
                        .values()
                        .stream()
                        .mapToInt(Integer::intValue)
                        .sum();
                Map<String, String> fieldAttributes = TagUtils.getAttributes(field);
                fieldAttributes.put("validation-result",
                        checkerSummaryDecision > 0 ? "correct" :
                                "incorrect");
                // The attribute map is changed locally and then written back through
                // TagUtils.insertAttributes, which receives the whole updated map.
                TagUtils.insertAttributes(cas, field, fieldAttributes);
            }
        });
    }
}
