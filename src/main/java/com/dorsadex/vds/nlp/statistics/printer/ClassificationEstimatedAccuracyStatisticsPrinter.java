/*
 * Converts classification results into the generic evaluation model and passes them to the base
 * printer's score-accuracy statistics. Each result becomes one evaluation document with a single
 * field named FIELD_NAME. That field carries the extracted label, the gold label and the score. A
 * missing label on either side is replaced by OUTSIDE rather than passed on as null.
 */
package com.dorsadex.vds.nlp.statistics.printer;

import com.dorsadex.automl.statistics.pr.model.EvaluationDocumentResult;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.ClassificationDocumentResult;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Estimated accuracy by score of a classification model: "score-accuracy/default.csv" and the
 * accuracy-rate chart, from the best label's score against the gold label.
 */
public class ClassificationEstimatedAccuracyStatisticsPrinter extends BaseEstimatedAccuracyStatisticsPrinter<ClassificationDocumentResult> {

    public static final String FIELD_NAME = "default";
    /**
     * The label of a document without gold or extracted label, as the score-accuracy statistics
     * expect it.
     */
    public static final String OUTSIDE = "O";

    @Override
    public void print(Collection<ClassificationDocumentResult> results, Path outputFolder) {
        // The score must be non-null: only the labels are null-checked, while the score is read
        // with doubleValue() directly. For example, gold "invoice" with no extracted label and
        // score 0.4 becomes the field (O, invoice, 0.4).
        List<EvaluationDocumentResult> documentResults = results.stream()
                .map(result -> new EvaluationDocumentResult(result.getDocumentId(), Collections.singletonList(
                        EvaluationFieldResult.of(FIELD_NAME,
                                result.getExtractedLabel() == null ? OUTSIDE : result.getExtractedLabel(),
                                result.getGoldLabel() == null ? OUTSIDE : result.getGoldLabel(),
                                result.getScore().doubleValue()))))
                .collect(Collectors.toList());
        printStatistics(documentResults, outputFolder);
    }
}
