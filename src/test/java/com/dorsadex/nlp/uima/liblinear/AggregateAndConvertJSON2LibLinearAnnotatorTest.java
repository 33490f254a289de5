/*
 * Writes three JSON feature lines (one POS, two NEG) and runs the aggregate-and-convert annotator
 * over them into a model directory. It then checks that the resulting LibLinear training file
 * holds all three instances.
 */
package com.dorsadex.nlp.uima.liblinear;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.pipeline.SimplePipeline;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AggregateAndConvertJSON2LibLinearAnnotatorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void rebalancesWithoutResampleConfigKeepingEveryInstance() throws Exception {
        File features = temp.newFolder("features");
        // Each JSON line gives an outcome under "o" and a list of named feature values under "fs";
        // the two NEG lines share feature "b".
        Files.write(new File(features, "doc.json").toPath(), ("{\"o\":\"POS\",\"fs\":[{\"n\":\"a\",\"v\":0.9}]}\n"
                + "{\"o\":\"NEG\",\"fs\":[{\"n\":\"b\",\"v\":0.7}]}\n"
                + "{\"o\":\"NEG\",\"fs\":[{\"n\":\"b\",\"v\":0.6}]}\n").getBytes("UTF-8"));
        File modelDir = temp.newFolder("model");

        SimplePipeline.runPipeline(JCasFactory.createJCas(), AggregateAndConvertJSON2LibLinearAnnotator
                .getDescription(modelDir.getPath(), features.getPath(), null, true, null, false));

        List<String> lines = Files.readAllLines(new File(modelDir, "training-data.liblinear").toPath());
        // A count of three means no instance was dropped or duplicated when the file was written.
        assertEquals(3, lines.size());
    }
}
