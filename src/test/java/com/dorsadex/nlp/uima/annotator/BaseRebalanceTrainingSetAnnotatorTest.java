/*
 * Writes a three-line LibLinear training file into a temporary model directory and runs the
 * rebalance annotator over an empty JCas, with null as its second description argument. It then
 * checks that the file still holds every original line, one POS and two NEG, with none dropped or
 * duplicated.
 */
package com.dorsadex.nlp.uima.annotator;

import static org.junit.Assert.assertEquals;

import com.dorsadex.nlp.uima.liblinear.LibLinearRebalanceTrainingSetAnnotator;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.pipeline.SimplePipeline;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseRebalanceTrainingSetAnnotatorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void keepsEveryClassCountWithoutResampleConfig() throws Exception {
        File modelDir = temp.newFolder("model");
        File trainingFile = new File(modelDir, "training-data.liblinear");
        Files.write(trainingFile.toPath(), "POS 1:1 2:0.9\nNEG 1:1 3:0.7\nNEG 1:1 3:0.6\n".getBytes("UTF-8"));

        SimplePipeline.runPipeline(JCasFactory.createJCas(),
                LibLinearRebalanceTrainingSetAnnotator.getDescription(modelDir.getPath(), null));

        List<String> lines = Files.readAllLines(trainingFile.toPath());
        // The lines are sorted before the comparison, so the test does not depend on the order the
        // annotator writes them in; a null comparator uses natural string order, which puts both
        // NEG lines ahead of POS.
        lines.sort(null);
        assertEquals("[NEG 1:1 3:0.6, NEG 1:1 3:0.7, POS 1:1 2:0.9]", lines.toString());
    }
}
