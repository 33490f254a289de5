/*
 * Writes one row per classification document result comparing the gold label with the extracted
 * one; a missing label prints as an empty cell, and CORRECT is true only when a gold label exists
 * and equals the extracted one.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.printer;

import com.dorsadex.vds.sdk.nlp.component.statistics.model.ClassificationDocumentResult;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVPrinter;

/**
 * "label-gold-vs-extracted.csv": gold and extracted label of every document, with the document's
 * TP / FP / FN outcome in RESULT (read by the data-set sensitivity statistics).
 */
public class ClassificationGoldVsExtractedCSVPrinter extends BaseCSVPrinter<ClassificationDocumentResult> {

    public static final String FILE_NAME = "label-gold-vs-extracted.csv";

    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    @Override
    protected String[] getHeader() {
        return new String[]{"DOCUMENT", "GOLD", "EXTRACTED", "SCORE", "CORRECT", "RESULT"};
    }

    @Override
    protected void printRecords(Collection<ClassificationDocumentResult> results, CSVPrinter csvPrinter) throws IOException {
        for (ClassificationDocumentResult result : results) {
            // Two null labels count as not correct, although Objects.equals alone would call them
            // equal.
            boolean correct = result.getGoldLabel() != null && Objects.equals(result.getGoldLabel(), result.getExtractedLabel());
            // a wrong label is a false positive for it and a false negative for the gold one
            String outcome = correct ? "TP" : Stream.of(result.getExtractedLabel() == null ? null : "FP",
                    result.getGoldLabel() == null ? null : "FN").filter(Objects::nonNull).collect(Collectors.joining("|"));
            // Worked RESULT values: gold A and extracted A give TP; gold A and extracted B give
            // FP|FN; gold A with nothing extracted gives FN; no gold with extracted B gives FP;
            // neither label gives an empty cell.
            csvPrinter.printRecord(result.getDocumentId(),
                    result.getGoldLabel() == null ? "" : result.getGoldLabel(),
                    result.getExtractedLabel() == null ? "" : result.getExtractedLabel(),
                    result.getScore(),
                    correct, outcome);
        }
    }
}
