/*
 * Flattens information extraction results into the generic evaluation model, then passes the list
 * to the base printer. Each result becomes one evaluation document, with one evaluation field per
 * field result. Field names pass through unchanged. Both values go through value(), so a missing
 * field and a null value both become OUTSIDE. The score comes only from the extracted side.
 */
package com.dorsadex.vds.nlp.statistics.printer;

import com.dorsadex.automl.statistics.pr.model.EvaluationDocumentResult;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.IeDocumentResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.StatisticsField;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Estimated accuracy by score of every information extraction field: "score-accuracy/&lt;field&gt;.csv"
 * and the accuracy-rate chart, from the extracted scores and values against the gold values.
 */
public class IeEstimatedAccuracyStatisticsPrinter extends BaseEstimatedAccuracyStatisticsPrinter<IeDocumentResult> {

    /**
     * The value of a missing gold or extracted field, as the score-accuracy statistics expect it.
     */
    public static final String OUTSIDE = "O";

    @Override
    public void print(Collection<IeDocumentResult> results, Path outputFolder) {
        // A field that was not extracted gets score 0. For example, gold "ACME" with no extraction
        // gives (O, ACME, 0.0). An extracted field must carry a non-null score, since its score is
        // read with doubleValue() without a check.
        List<EvaluationDocumentResult> documentResults = results.stream()
                .map(result -> new EvaluationDocumentResult(result.getDocumentId(), result.getFieldResults().stream()
                        .map(fieldResult -> EvaluationFieldResult.of(fieldResult.getName(),
                                value(fieldResult.getExtracted()),
                                value(fieldResult.getGold()),
                                fieldResult.getExtracted() == null ? 0 : fieldResult.getExtracted().getScore().doubleValue()))
                        .collect(Collectors.toList())))
                .collect(Collectors.toList());
        printStatistics(documentResults, outputFolder);
    }

    /**
     * Reads a value with null handling: a missing field and a field whose value is null both map
     * to OUTSIDE, so callers never see null.
     */
    private static String value(StatisticsField field) {
        return field == null || field.getValue() == null ? OUTSIDE : field.getValue();
    }
}
