/*
 * Writes a search model and a training set in liblinear format, each folder with its own feature
 * encoders. It runs the rebalancer and checks which negative lines survive and that the full set
 * is kept in a second file. Because the two encodings are reversed, the test only passes if
 * features are matched by name, not by index.
 */
package com.dorsadex.vds.nlp.rebalancing.undersampling;

import com.dorsadex.mlbridge.ml.codec.outcome.impl.StringToIntegerOutcomeEncoder;
import com.dorsadex.mlbridge.ml.codec.writer.EncodersWriter;
import com.dorsadex.nlp.uima.encoder.InMemoryFeatureEncoder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LiblinearIeUndersamplingTrainingSetRebalancerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dropsOnlyTheNegativesFarFromTheSearchModelHyperplane() throws Exception {
        // search model: index 2 = "hard" (weight 0.5, near the hyperplane), index 3 = "easy" (weight -3)
        Path searchFolder = folder.newFolder("search").toPath();
        writeEncoders(searchFolder, "hard", "easy");
        // The weight lines follow w, one per feature: index 1 is 0, index 2 is 0.5 and index 3 is
        // -3. A bias of -1 means no bias term.
        Files.write(searchFolder.resolve("model.liblinear"), Arrays.asList(
                "solver_type L1R_L2LOSS_SVC", "nr_class 2", "label 2 1", "nr_feature 3", "bias -1", "w", "0 ", "0.5 ", "-3 "));

        // the training set is encoded the other way round: 2 = "easy", 3 = "hard"
        Path modelFolder = folder.newFolder("model").toPath();
        writeEncoders(modelFolder, "easy", "hard");
        Files.write(modelFolder.resolve("outcome-lookup.txt"), Arrays.asList("1 O", "2 B-total"));
        // Each line is a label followed by index:value pairs; by outcome-lookup, 2 is B-total and
        // 1 is O. Two negatives hold easy (index 2 here) and one holds hard (index 3).
        Files.write(modelFolder.resolve("training-data.liblinear"), Arrays.asList(
                "2 1:1 3:1", "1 1:1 2:1", "1 1:1 3:1", "1 1:1 2:1"));

        new LiblinearIeUndersamplingTrainingSetRebalancer(searchFolder, modelFolder, 1.0, 1L).process();

        List<String> lines = Files.readAllLines(modelFolder.resolve("training-data.liblinear"), StandardCharsets.UTF_8);
        // Only the positive and the negative holding hard remain. Both negatives holding easy, the
        // feature weighted -3 in the search model, are dropped.
        assertEquals(2, lines.size());
        assertTrue(lines.toString(), lines.get(0).startsWith("2 1:1 3:1"));
        assertTrue(lines.toString(), lines.get(1).startsWith("1 1:1 3:1"));
        // All four input lines are kept in the -unbalanced copy.
        assertEquals(4, Files.readAllLines(modelFolder.resolve("training-data.liblinear-unbalanced")).size());
    }

    /**
     * Names are encoded one at a time, so their order fixes their indexes. Passing the names
     * reversed gives the two folders opposite encodings.
     */
    private static void writeEncoders(Path folder, String... featureNames) {
        InMemoryFeatureEncoder featuresEncoder = new InMemoryFeatureEncoder();
        for (String name : featureNames) {
            featuresEncoder.encodeAll(Arrays.asList(new Feature(name, 1.0)));
        }
        new EncodersWriter<>(new StringToIntegerOutcomeEncoder(), featuresEncoder, folder.resolve("encoders.ser").toFile()).write();
    }
}
