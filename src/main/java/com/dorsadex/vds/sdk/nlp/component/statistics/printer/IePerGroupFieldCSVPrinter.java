/*
 * Uses the same counting as the per-field file but keeps it apart per document group. A two-level
 * TreeMap maps group to field name to outcome counts, and the rows are printed group by group and,
 * within each group, field by field, both in sorted order.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.printer;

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
 * "per-group-field.csv": the per-field measures within each document group (the set of gold
 * fields a document has).
 */
public class IePerGroupFieldCSVPrinter extends BaseCSVPrinter<IeDocumentResult> {

    public static final String FILE_NAME = "per-group-field.csv";

    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    @Override
    protected String[] getHeader() {
        return header("GROUP", "FIELD");
    }

    @Override
    protected void printRecords(Collection<IeDocumentResult> results, CSVPrinter csvPrinter) throws IOException {
        Map<String, Map<String, Multiset<ResultType>>> counts = new TreeMap<>();
        // A field appears under a group only when some document of that group has a field result
        // for it, so groups can list different fields, and a field's counts in one group never mix
        // with its counts in another.
        results.forEach(result -> result.getFieldResults().forEach(fieldResult -> counts
                .computeIfAbsent(result.getGroup(), group -> new TreeMap<>())
                .computeIfAbsent(fieldResult.getName(), name -> HashMultiset.create())
                .addAll(fieldResult.getResultTypes())));
        for (Map.Entry<String, Map<String, Multiset<ResultType>>> group : counts.entrySet()) {
            for (Map.Entry<String, Multiset<ResultType>> field : group.getValue().entrySet()) {
                List<Object> record = new ArrayList<>();
                // The GROUP and FIELD values come first to match header("GROUP", "FIELD"), so the
                // values from measures fall under MEASURE_HEADER.
                record.add(group.getKey());
                record.add(field.getKey());
                record.addAll(measures(field.getValue()));
                csvPrinter.printRecord(record);
            }
        }
    }
}
