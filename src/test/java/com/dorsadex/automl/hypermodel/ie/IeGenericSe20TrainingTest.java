/*
 * Builds six small HTML invoices in which the invoice number is wrapped in an extraction tag, and
 * trains one IDENTIFIER field on them through ModelRunner. The test then checks the trained jar,
 * the fields file and the per-field statistics under the output folder named after the
 * configuration id.
 */
package com.dorsadex.automl.hypermodel.ie;

import static org.junit.Assert.assertTrue;

import com.dorsadex.automl.hypermodel.runner.ModelRunner;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trains the SE 2.0 IE hypermodel on six tagged invoices through ModelRunner: the IeSe20Composer
 * workflow runs on the embedded engine in a temp dir and leaves a trained model and its statistics.
 */
public class IeGenericSe20TrainingTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void trainsOneSubModelPerFieldAndWritesItsStatistics() throws Exception {
        File input = temp.newFolder("training-set");
        for (int i = 1; i <= 6; i++) {
            // Each invoice gets a distinct tagged number, INV-1017 for i = 1 and INV-1027 for i =
            // 2, and a total of i * 13.
            Files.write(new File(input, "invoice-" + i + ".html").toPath(), ("<html><body>\n<p>ACME Supplies Ltd.</p>\n"
                    + "<p>Invoice number: <invoice_number class=\"extraction-tag\">INV-10" + i + "7</invoice_number></p>\n"
                    + "<p>Total due: " + (i * 13) + ".00 EUR</p>\n</body></html>\n").getBytes());
        }
        File output = temp.newFolder("models");
        List<FieldInfo> fields = Collections.singletonList(new FieldInfo.Builder("invoice_number").type(FieldType.IDENTIFIER).build());
        Map<String, Object> parameters = new HashMap<>();
        // The cross-validation split needs more than twice as many documents as folds.
        parameters.put("preEvalNumFolds", 2);
        // With six documents and two folds, the rule in the comment above holds: 6 > 2 * 2.
        parameters.put("fullEvalNumFolds", 2);
        // A fixed seed keeps the fold split the same on every run.
        parameters.put("randomSeed", 1L);

        // The property is set only for this run and cleared in finally, so it does not reach later
        // tests in the same JVM.
        System.setProperty("keepLoggingContext", "true");
        try {
            new ModelRunner().run(IeGenericSe20Hypermodel.class, LocalTrainingConfiguration.builder()
                    .id("demo")
                    .inputDir(input.toPath())
                    .outputDir(output.toPath())
                    .fields(fields)
                    .parameters(parameters)
                    .build());
        } finally {
            System.clearProperty("keepLoggingContext");
        }

        // The configuration id "demo" becomes the folder under outputDir that holds the results.
        File modelOutput = new File(output, "demo/output/");
        assertTrue(new File(modelOutput, "model/invoice_number/model/model.jar").length() > 0);
        assertTrue(new File(modelOutput, "model/fields.json").isFile());
        List<String> perField = Files.readAllLines(new File(modelOutput, "statistics/final/text_based/per-field.csv").toPath());
        // The line list is passed as the message, so a failure shows the whole file.
        assertTrue(perField.toString(), perField.stream().anyMatch(line -> line.startsWith("invoice_number,")));
    }
}
