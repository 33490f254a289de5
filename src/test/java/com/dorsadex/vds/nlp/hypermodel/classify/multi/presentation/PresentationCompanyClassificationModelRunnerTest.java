/*
 * Writes 45 one-record CSV documents, 15 per label, under a temporary NLP_DATA_DIR and points
 * VDS_WORKING_DIR at another temporary folder. It runs the runner's main and then checks the model
 * jar and the final per-label statistics. The settings are system properties, cleared in finally
 * so they do not reach later tests.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.multi.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the presentation runner's main (HyperModelRunner.runLocally, SE 2.0 multi-class composer)
 * on a small set of one-record CSV documents and reads the statistics and the model it writes.
 */
public class PresentationCompanyClassificationModelRunnerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void trainsOnSmallSetAndWritesPerLabelStatisticsAndModel() throws Exception {
        File data = temp.newFolder("nlp");
        File set = new File(data, "training-data-public/classify/presentation-classify");
        set.mkdirs();
        // 15 a class: a feature seen in fewer than minFeaturesFrequency (10) documents of a fold is
        // dropped.
        for (String company : new String[]{"Apple", "Intel", "Microsoft"}) {
            for (int i = 0; i < 15; i++) {
                // Every document names its label twice and ends with it as the label column. The
                // label's own token is therefore seen in all 15 documents of its class.
                String doc = "\"" + company + " results " + i + "\n" + company + " keynote\"," + company + "\n";
                Files.write(new File(set, company + "-" + i + ".csv").toPath(), doc.getBytes());
            }
        }
        File working = temp.newFolder("vds");
        System.setProperty("NLP_DATA_DIR", data.getAbsolutePath());
        System.setProperty("VDS_WORKING_DIR", working.getAbsolutePath());
        // Port 0 keeps the runner's HTTP server off any fixed port.
        System.setProperty("server.port", "0");
        try {
            PresentationCompanyClassificationModelRunner.main(new String[0]);
        } finally {
            System.clearProperty("NLP_DATA_DIR");
            System.clearProperty("VDS_WORKING_DIR");
            System.clearProperty("server.port");
        }

        File output = new File(working, "eval/presentation_classification/output/");
        assertTrue(new File(output, "model/model/model.jar").isFile());
        List<String> perLabel = Files.readAllLines(new File(output, "statistics/final/per-label.csv").toPath());
        // One header row plus one row for each of the three labels.
        assertEquals(4, perLabel.size());
        for (String row : perLabel.subList(1, 4)) {
            // LABEL,TP,TN,FP,FN,P,R,F1,A: every company is told apart by its sentence features.
            assertTrue(row, row.endsWith(",1.0,1.0,1.0,1.0"));
        }
    }
}
