/*
 * Balances a four-line Vowpal Wabbit file with two POS and two NEG lines, where the last NEG line
 * has a label but no features. It checks that none of the four lines is dropped.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import static org.junit.Assert.assertEquals;

import com.dorsadex.nlp.uima.api.balancing.resample.ResampleClassType;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleFunctions;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VowpalWabbitBalancerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void keepsALineWithoutFeatures() throws Exception {
        File input = temp.newFile("train.vw");
        File output = new File(temp.getRoot(), "balanced.vw");
        Files.write(input.toPath(), "POS | 1:0.5\nPOS | 2:0.3\nNEG | 3:0.7\nNEG |\n".getBytes("UTF-8"));

        // Both classes already hold two lines, so the expected output keeps the same four lines,
        // including the one without features.
        new VowpalWabbitBalancer(new ResampleConfiguration()
                .setResampleFunction(ResampleClassType.ALL, new ResampleFunctions.ToMaxCount()), 1L)
                .balance(input.getPath(), output.getPath());

        assertEquals(4, Files.readAllLines(output.toPath()).size());
    }
}
