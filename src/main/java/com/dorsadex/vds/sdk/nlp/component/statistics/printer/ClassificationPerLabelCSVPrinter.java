/*
 * Computes one-versus-rest counts for every label that appears as gold or as extracted in any
 * document, and writes one row per label: the label, then the counts and measures from the base
 * class.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.printer;

import com.dorsadex.vds.sdk.nlp.component.statistics.model.ClassificationDocumentResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.ResultType;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.commons.csv.CSVPrinter;

/**
 * "per-label.csv": one-versus-rest outcome counts and measures of every label.
 */
public class ClassificationPerLabelCSVPrinter extends BaseCSVPrinter<ClassificationDocumentResult> {

    public static final String FILE_NAME = "per-label.csv";

    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    @Override
    protected String[] getHeader() {
        return header("LABEL");
    }

    @Override
    protected void printRecords(Collection<ClassificationDocumentResult> results, CSVPrinter csvPrinter) throws IOException {
        // The TreeSet removes duplicate labels and sorts them, so rows come out in natural String
        // order; null labels are skipped because they name no class.
        TreeSet<String> labels = new TreeSet<>();
        results.forEach(result -> {
            if (result.getGoldLabel() != null) {
                labels.add(result.getGoldLabel());
            }
            if (result.getExtractedLabel() != null) {
                labels.add(result.getExtractedLabel());
            }
        });
        for (String label : labels) {
            Multiset<ResultType> counts = HashMultiset.create();
            for (ClassificationDocumentResult result : results) {
                boolean gold = Objects.equals(label, result.getGoldLabel());
                boolean extracted = Objects.equals(label, result.getExtractedLabel());
                // Every document is counted once for each label. For label A, a document with gold
                // A and extracted B is FN, one with gold B and extracted A is FP, and one with
                // gold B and extracted B is TN, so each label's four counts sum to the number of
                // results.
                counts.add(gold ? (extracted ? ResultType.TP : ResultType.FN) : (extracted ? ResultType.FP : ResultType.TN));
            }
            List<Object> record = new ArrayList<>();
            record.add(label);
            record.addAll(measures(counts));
            csvPrinter.printRecord(record);
        }
    }
}
