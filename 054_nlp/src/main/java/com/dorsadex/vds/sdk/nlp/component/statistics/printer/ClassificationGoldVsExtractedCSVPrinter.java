package com.dorsadex.vds.sdk.nlp.component.statistics.printer;

import com.dorsadex.vds.sdk.nlp.component.statistics.model.ClassificationDocumentResult;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.csv.CSVPrinter;

/**
 * "gold-vs-extracted.csv": gold and extracted label of every document.
 */
public class ClassificationGoldVsExtractedCSVPrinter extends BaseCSVPrinter<ClassificationDocumentResult> {

    public static final String FILE_NAME = "gold-vs-extracted.csv";

    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    @Override
    protected String[] getHeader() {
        return new String[]{"DOCUMENT", "GOLD", "EXTRACTED", "SCORE", "CORRECT"};
    }

    @Override
    protected void printRecords(Collection<ClassificationDocumentResult> results, CSVPrinter csvPrinter) throws IOException {
        for (ClassificationDocumentResult result : results) {
            csvPrinter.printRecord(result.getDocumentId(),
                    result.getGoldLabel() == null ? "" : result.getGoldLabel(),
                    result.getExtractedLabel() == null ? "" : result.getExtractedLabel(),
                    result.getScore(),
                    result.getGoldLabel() != null && Objects.equals(result.getGoldLabel(), result.getExtractedLabel()));
        }
    }
}
