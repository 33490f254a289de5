/*
 * Writes the same rows as IeGoldVsExtractedCSVPrinter with the document's group added in front,
 * and with the documents sorted by group.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.printer;

import com.dorsadex.vds.sdk.nlp.component.statistics.model.FieldResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.IeDocumentResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.csv.CSVPrinter;

/**
 * "gold-vs-extracted-per-group.csv": the gold-vs-extracted rows ordered by document group.
 */
public class IeGoldVsExtractedPerGroupCSVPrinter extends BaseCSVPrinter<IeDocumentResult> {

    public static final String FILE_NAME = "gold-vs-extracted-per-group.csv";

    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    @Override
    protected String[] getHeader() {
        return new String[]{"GROUP", "DOCUMENT", "FIELD", "GOLD", "EXTRACTED", "SCORE", "RESULT"};
    }

    @Override
    protected void printRecords(Collection<IeDocumentResult> results, CSVPrinter csvPrinter) throws IOException {
        // Sorting a copy leaves the caller's collection in its own order and works for any
        // Collection, not only for lists.
        List<IeDocumentResult> byGroup = new ArrayList<>(results);
        // List.sort is stable, so documents of the same group keep the order they had in the
        // collection; the comparator needs a non-null group on every document.
        byGroup.sort(Comparator.comparing(IeDocumentResult::getGroup));
        for (IeDocumentResult result : byGroup) {
            for (FieldResult fieldResult : result.getFieldResults()) {
                List<Object> record = new ArrayList<>();
                record.add(result.getGroup());
                // The shared record method supplies the remaining six columns, so a change to it
                // changes both files.
                record.addAll(Arrays.asList(IeGoldVsExtractedCSVPrinter.record(result, fieldResult)));
                csvPrinter.printRecord(record);
            }
        }
    }
}
