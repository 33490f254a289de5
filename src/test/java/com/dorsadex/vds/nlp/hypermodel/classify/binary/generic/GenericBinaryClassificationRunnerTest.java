/*
 * Writes 40 one-record CSV documents, 20 per label, then points user.dir and VDS_WORKING_DIR at
 * temporary folders. It runs the runner's main in this JVM and checks the model files it writes.
 * The settings are put back or cleared in finally, even if training fails.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.binary.generic;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the generic binary runner's main on two companies' one-record CSV documents and reads the
 * features its model keeps: the feature groups' extractors must give features beside the
 * language-model ones.
 */
public class GenericBinaryClassificationRunnerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void trainsWithFeatureGroupsBesideLanguageModel() throws Exception {
        // The runner's relative training-set path is read against NLP_DATA_DIR (environment), else user.dir;
        // with NLP_DATA_DIR set, the documents are written (and left) under it.
        String nlpDataDir = System.getenv("NLP_DATA_DIR");
        File data = nlpDataDir != null ? new File(nlpDataDir) : temp.newFolder("nlp");
        // The folder name, spaces included, is the relative training-set path the runner reads.
        File set = new File(data, "path to training set");
        set.mkdirs();
        // Each document repeats its label after every word taken from this list. The loop runs 4 +
        // i % 5 times, so lengths vary from 4 to 8 words; for i = 2 the words have indexes 2 to 7.
        String[] words = {"results", "keynote", "revenue", "quarter", "chips", "cloud", "devices", "growth"};
        for (String company : new String[]{"Apple", "Intel"}) {
            for (int i = 0; i < 20; i++) {
                StringBuilder text = new StringBuilder(company);
                for (int k = 0; k < 4 + i % 5; k++) {
                    text.append(' ').append(words[(i + k) % 8]).append(' ').append(company);
                }
                // One CSV record: a quoted two-line text, then the label column.
                String doc = "\"" + text + "\n" + company + " report " + i + "\"," + company + "\n";
                Files.write(new File(set, company + "-" + i + ".csv").toPath(), doc.getBytes());
            }
        }
        File working = temp.newFolder("vds");
        String userDir = System.getProperty("user.dir");
        // user.dir is swapped only for the run and restored in finally, because the rest of the
        // JVM relies on it.
        System.setProperty("user.dir", data.getAbsolutePath());
        System.setProperty("VDS_WORKING_DIR", working.getAbsolutePath());
        // Port 0 lets the HTTP server the runner starts take any free port.
        System.setProperty("server.port", "0");
        try {
            GenericBinaryClassificationRunner.main(new String[0]);
        } finally {
            System.setProperty("user.dir", userDir);
            System.clearProperty("VDS_WORKING_DIR");
            System.clearProperty("server.port");
        }

        File model = new File(working, "eval/generic-binary-classification/output/model/model/");
        assertTrue(new File(model, "model.jar").isFile());
        String statistics = new String(Files.readAllBytes(new File(model, "feature-statistics.json").toPath()));
        // TF-IDF names mark the language-model features, which must be present beside the group
        // features.
        assertTrue(statistics.contains("\"TF-IDF"));
        // Token positions in their sentence come from a group of GenericClassificationFEConfig.
        assertTrue(statistics.contains("\"DocPosIn_Token_Sentence_"));
    }
}
