/*
 * Writes LIBLINEAR lines into a temporary feature file, runs the balancer from that file into a
 * second one and reads the result back. Every test resamples all classes with ToMaxCount, so each
 * class is filled up to the size of the largest. The assertions count the class labels at the
 * start of the output lines and, in the last test, read the synthesized value of feature 2.
 */
package com.dorsadex.nlp.uima.liblinear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsadex.nlp.uima.api.balancing.resample.ResampleClassType;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleFunctions;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SMOTE-balances a two-class LIBLINEAR feature file: the minority class is oversampled to the
 * size of the majority class.
 */
public class LibLinearBalancerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void oversamplesMinorityClassToMajorityCount() throws Exception {
        // With 2 POS and 6 NEG lines, 4 synthetic POS lines are needed.
        List<String> balanced = balance(new LibLinearBalancer(toMaxCount()),
                "POS 1:1 2:0.9 3:0.1\n"
                        + "POS 1:1 2:0.8 4:0.3\n"
                        + "NEG 1:1 5:0.7 6:0.2\n"
                        + "NEG 1:1 5:0.6 7:0.4\n"
                        + "NEG 1:1 6:0.5 7:0.1\n"
                        + "NEG 1:1 5:0.2 8:0.9\n"
                        + "NEG 1:1 6:0.3 8:0.8\n"
                        + "NEG 1:1 7:0.4 9:0.5\n");

        Map<String, Long> classes = balanced.stream()
                .map(line -> line.split(" ")[0])
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        // The majority class keeps its 6 lines, and the minority grows from 2 to 6.
        assertEquals(6L, (long) classes.get("NEG"));
        assertEquals(6L, (long) classes.get("POS"));
        // No label other than the two input ones appears.
        assertEquals(2, classes.size());
    }

    @Test
    public void oversamplesToTheMajorityCountWhenItIsNoMultipleOfTheMinority() throws Exception {
        List<String> balanced = balance(new LibLinearBalancer(toMaxCount()),
                "POS 1:1 2:0.9 3:0.1\n"
                        + "POS 1:1 2:0.8 4:0.3\n"
                        + "NEG 1:1 5:0.7 6:0.2\n"
                        + "NEG 1:1 5:0.6 7:0.4\n"
                        + "NEG 1:1 6:0.5 7:0.1\n");

        long positives = balanced.stream().filter(line -> line.startsWith("POS ")).count();
        // With 2 POS against 3 NEG, one synthetic line brings POS to 3, which is not a whole
        // multiple of 2.
        assertEquals(3L, positives);
    }

    @Test
    public void synthesizesValuesBetweenAnInstanceAndItsNeighbour() throws Exception {
        // The two POS lines differ only in feature 2, at 0.2 and 0.8, so a synthetic POS value
        // strictly between them shows interpolation rather than a copy.
        StringBuilder lines = new StringBuilder("POS 1:1 2:0.2\nPOS 1:1 2:0.8\n");
        // 20 NEG lines call for 18 synthetic POS lines, of which at least one is expected to fall
        // strictly inside that range.
        for (int i = 0; i < 20; i++) {
            lines.append("NEG 1:1 3:0.5\n");
        }

        assertTrue(balance(new LibLinearBalancer(toMaxCount(), 1L), lines.toString()).stream()
                .filter(line -> line.startsWith("POS 1:1 2:"))
                .mapToDouble(line -> Double.parseDouble(line.substring("POS 1:1 2:".length()).trim()))
                .anyMatch(value -> value > 0.2 && value < 0.8));
    }

    private static ResampleConfiguration toMaxCount() {
        // The same ToMaxCount function is set for ALL classes.
        return new ResampleConfiguration().setResampleFunction(ResampleClassType.ALL, new ResampleFunctions.ToMaxCount());
    }

    /** Balances a feature file holding the given lines and returns the balanced file's lines. */
    private List<String> balance(LibLinearBalancer balancer, String lines) throws Exception {
        File input = temp.newFile("train.liblinear");
        // This is only a path, so the balancer creates the output file.
        File output = new File(temp.getRoot(), "balanced.liblinear");
        Files.write(input.toPath(), lines.getBytes("UTF-8"));
        balancer.balance(input.getPath(), output.getPath());
        return Files.readAllLines(output.toPath());
    }
}
