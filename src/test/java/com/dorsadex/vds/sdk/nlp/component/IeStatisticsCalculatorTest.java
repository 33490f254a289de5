/*
 * Checks the extraction statistics calculator on hand-built documents that hold gold and extracted
 * fields. Processing a document pairs its fields into a per-document result. calculate then feeds
 * the list of results to the attached printers, which write CSV files under the output folder
 * given at init. The second test inspects a per-document result directly, with no printer.
 */
package com.dorsadex.vds.sdk.nlp.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.nlp.statistics.printer.IeEstimatedAccuracyStatisticsPrinter;
import com.dorsadex.vds.nlp.uima.util.UimaDocumentFactory;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.nlp.component.statistics.IeStatisticsCalculator;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.IeDocumentResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.IePerFieldCSVPrinter;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IeStatisticsCalculatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void precisionAndRecallPerField() throws Exception {
        // document 1: total right, date missed; document 2: total wrong, date without gold
        IeDocument first = document("Total 100 Date 2020-01-01");
        // Spans are character offsets into the text: 6 to 9 is "100" in "Total 100 Date
        // 2020-01-01", and 15 to 25 is the date.
        gold(first, "total", "100", 6, 9);
        extracted(first, "total", "100", 6, 9);
        gold(first, "date", "2020-01-01", 15, 25);
        IeDocument second = document("Total 200 Date 2021");
        gold(second, "total", "200", 6, 9);
        // The span matches the gold total but the value differs. With value-based matching this
        // counts as one false positive and one false negative.
        extracted(second, "total", "250", 6, 9);
        extracted(second, "date", "2021", 15, 19);

        // printers as IeDefaultConfiguration attaches them
        IeStatisticsCalculator calculator = new IeStatisticsCalculator();
        calculator.printer(new IePerFieldCSVPrinter()).printer(new IeEstimatedAccuracyStatisticsPrinter());
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("outputDir", folder.getRoot().getPath());
        // Init passes outputDir, under which the value_based, text_based and score-accuracy
        // outputs appear. calculate runs after init.
        LifecycleEventExecutor.getInstance().executeInit(calculator, parameters);
        // Each document is processed on its own first, and calculate receives all the per-document
        // results together.
        calculator.calculate(Arrays.asList(calculator.process(first), calculator.process(second)));

        Map<String, CSVRecord> perField = readPerField(folder.getRoot().toPath().resolve("value_based").resolve("per-field.csv"));
        // For total there is one TP from the first document, plus one FP and one FN from the wrong
        // value. That gives P = 1/(1+1) = 0.5 and R = 1/(1+1) = 0.5.
        assertEquals(0.5, Double.parseDouble(perField.get("total").get("P")), 1e-9);
        assertEquals(0.5, Double.parseDouble(perField.get("total").get("R")), 1e-9);
        assertEquals("1", perField.get("total").get("TP"));
        // For date there is one FN from the missed gold in the first document and one FP without
        // gold in the second. That gives TP = 0, so P and R are both 0.
        assertEquals(0.0, Double.parseDouble(perField.get("date").get("P")), 1e-9);
        assertEquals(0.0, Double.parseDouble(perField.get("date").get("R")), 1e-9);
        assertEquals("1", perField.get("date").get("FN"));
        // Only the presence of these files is checked; their contents are not.
        assertTrue(Files.exists(folder.getRoot().toPath().resolve("text_based").resolve("per-field.csv")));
        assertTrue(Files.exists(folder.getRoot().toPath().resolve("score-accuracy").resolve("total.csv")));
    }

    @Test
    public void fieldsArePairedInTextOrder() {
        // The gold fields are added in reverse text order, yet the results come back by position.
        // The field at 2 to 3 is matched first (TP), and the unmatched one at 6 to 7 comes second
        // (FN).
        IeDocument document = document("a 1 b 2");
        gold(document, "n", "2", 6, 7);
        gold(document, "n", "1", 2, 3);
        extracted(document, "n", "1", 2, 3);
        IeDocumentResult result = new IeStatisticsCalculator().process(document);
        assertEquals(2, result.getFieldResults().size());
        assertEquals("[TP]", result.getFieldResults().get(0).getResultTypes().toString());
        assertEquals("[FN]", result.getFieldResults().get(1).getResultTypes().toString());
        // All fields are named n, and the document result's group must be n.
        assertEquals("n", result.getGroup());
    }

    /**
     * The mode turns off read-only so the helpers can add fields, and turns on gold elements.
     */
    private static IeDocument document(String text) {
        IeDocument document = UimaDocumentFactory.createIeDocument(text, text);
        ((UimaDocument) document).setMode(new DocumentMode().readOnly(false).showGoldElements(true));
        return document;
    }

    private static void gold(IeDocument document, String name, String value, int begin, int end) {
        document.add(GoldField.descriptor().setName(name).setValue(value).setBegin(begin).setEnd(end));
    }

    private static void extracted(IeDocument document, String name, String value, int begin, int end) {
        document.add(Field.descriptor().setName(name).setValue(value).setBegin(begin).setEnd(end));
    }

    /**
     * Indexes the CSV rows by their FIELD column, taking the first record as the header, so cells
     * are read by column names such as P, R, TP and FN.
     */
    private static Map<String, CSVRecord> readPerField(Path file) throws Exception {
        Map<String, CSVRecord> records = new HashMap<>();
        try (Reader reader = Files.newBufferedReader(file)) {
            for (CSVRecord record : CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(reader)) {
                records.put(record.get("FIELD"), record);
            }
        }
        return records;
    }
}
