/*
 * Adds up the outcome types of every field result across all documents under the field's name. It
 * then writes one row per field name, in sorted order, with the counts and measures computed by
 * the base class.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.printer;

import com.dorsadex.vds.sdk.nlp.component.statistics.model.FieldResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.IeDocumentResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.ResultType;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.csv.CSVPrinter;

/**
 * "per-field.csv": outcome counts, precision, recall, F1 and accuracy of every field.
 */
public class IePerFieldCSVPrinter extends BaseCSVPrinter<IeDocumentResult> {

    public static final String FILE_NAME = "per-field.csv";

    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    @Override
    protected String[] getHeader() {
        return header("FIELD");
    }

    @Override
    protected void printRecords(Collection<IeDocumentResult> results, CSVPrinter csvPrinter) throws IOException {
        Map<String, Multiset<ResultType>> countsByField = new TreeMap<>();
        // addAll adds every outcome of a field result, so one with both FP and FN raises both
        // counts; e.g. two documents giving field X outcome TP and outcomes FP|FN yield TP 1, FP
        // 1, FN 1 for X.
        results.forEach(result -> result.getFieldResults().forEach(fieldResult -> countsByField
                .computeIfAbsent(fieldResult.getName(), name -> HashMultiset.create())
                .addAll(fieldResult.getResultTypes())));
        for (Map.Entry<String, Multiset<ResultType>> entry : countsByField.entrySet()) {
            List<Object> record = new ArrayList<>();
            record.add(entry.getKey());
            record.addAll(measures(entry.getValue()));
            csvPrinter.printRecord(record);
        }
    }
}
