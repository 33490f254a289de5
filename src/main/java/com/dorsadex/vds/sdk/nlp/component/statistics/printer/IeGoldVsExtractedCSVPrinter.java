/*
 * Writes one row per field result of every information extraction document, in the order the
 * documents and their field results are iterated. The row is built by the package-private record
 * method, which the per-group printer reuses.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.printer;

import com.dorsadex.vds.sdk.nlp.component.statistics.model.FieldResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.IeDocumentResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.StatisticsField;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVPrinter;

/**
 * "gold-vs-extracted.csv": one row per paired gold and extracted field.
 */
public class IeGoldVsExtractedCSVPrinter extends BaseCSVPrinter<IeDocumentResult> {

    public static final String FILE_NAME = "gold-vs-extracted.csv";

    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    @Override
    protected String[] getHeader() {
        return new String[]{"DOCUMENT", "FIELD_NAME", "GOLD", "EXTRACTED", "SCORE", "RESULT"};
    }

    @Override
    protected void printRecords(Collection<IeDocumentResult> results, CSVPrinter csvPrinter) throws IOException {
        for (IeDocumentResult result : results) {
            for (FieldResult fieldResult : result.getFieldResults()) {
                csvPrinter.printRecord(record(result, fieldResult));
            }
        }
    }

    /**
     * A missing gold or extracted field prints as an empty cell, and SCORE is empty only when
     * nothing was extracted. RESULT joins every outcome name of the field result with "|", in the
     * order getResultTypes returns them, e.g. FP|FN for a value that has both outcomes.
     */
    static Object[] record(IeDocumentResult result, FieldResult fieldResult) {
        StatisticsField gold = fieldResult.getGold();
        StatisticsField extracted = fieldResult.getExtracted();
        return new Object[]{
                result.getDocumentId(),
                fieldResult.getName(),
                gold == null ? "" : gold.getValue(),
                extracted == null ? "" : extracted.getValue(),
                extracted == null ? "" : extracted.getScore(),
                fieldResult.getResultTypes().stream().map(Enum::name).collect(Collectors.joining("|"))};
    }
}
