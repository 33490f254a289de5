/*
 * Template for the statistics printers: print resolves the subclass's file name against the output
 * folder, opens the file as UTF-8 with the subclass's header as the first CSV row, and hands the
 * CSVPrinter to printRecords. The try-with-resources closes both the printer and the writer, and
 * any IOException, from opening the file or from printRecords, becomes an SdkException naming the
 * file. The helpers measures and header let subclasses build rows whose trailing columns line up
 * with MEASURE_HEADER.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.printer;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.statistics.DocumentResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.ModelEvaluationResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.ResultType;

import com.google.common.collect.Multiset;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Writes one CSV file with a header row into the output folder.
 */
public abstract class BaseCSVPrinter<D extends DocumentResult> implements StatisticsPrinter<D> {

    /**
     * Header of the per-field and per-label measures, read back by the model info tasks.
     */
    protected static final String[] MEASURE_HEADER = {"TP", "TN", "FP", "FN", "P", "R", "F1", "A"};

    @Override
    public void print(Collection<D> results, Path outputFolder) {
        Path file = outputFolder.resolve(getFileName());
        // newBufferedWriter with default options creates the file or truncates it, so a file of
        // the same name already in the folder is overwritten.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
             CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(getHeader()))) {
            printRecords(results, csvPrinter);
        } catch (IOException e) {
            throw new SdkException("Cannot write statistics file " + file, e);
        }
    }

    protected abstract String getFileName();

    protected abstract String[] getHeader();

    protected abstract void printRecords(Collection<D> results, CSVPrinter csvPrinter) throws IOException;

    /**
     * The counts of the outcomes followed by precision, recall, F1 and accuracy, in
     * {@link #MEASURE_HEADER} order.
     */
    protected static List<Object> measures(Multiset<ResultType> counts) {
        int tp = counts.count(ResultType.TP);
        int tn = counts.count(ResultType.TN);
        int fp = counts.count(ResultType.FP);
        int fn = counts.count(ResultType.FN);
        // The arguments go in the order tp, fp, fn, tn, which differs from the column order below;
        // swapping them would put wrong numbers under P, R, F1 and A.
        ModelEvaluationResult result = ModelEvaluationResult.fromCounts(tp, fp, fn, tn);
        List<Object> values = new ArrayList<>();
        values.add(tp);
        values.add(tn);
        values.add(fp);
        values.add(fn);
        values.add(result.getPrecision());
        values.add(result.getRecall());
        values.add(result.getF1());
        values.add(result.getAccuracy());
        return values;
    }

    /**
     * Puts the given leading column names before MEASURE_HEADER, e.g. header("GROUP", "FIELD")
     * gives ten names from GROUP to A, matching rows built as the leading values followed by
     * measures(...).
     */
    protected static String[] header(String... first) {
        String[] header = new String[first.length + MEASURE_HEADER.length];
        System.arraycopy(first, 0, header, 0, first.length);
        System.arraycopy(MEASURE_HEADER, 0, header, first.length, MEASURE_HEADER.length);
        return header;
    }
}
