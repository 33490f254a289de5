/*
 * Splits six one-record CSV documents, three per class, into two folds without a global file. It
 * then checks that fold1's per-class set for one class is non-empty and that every line in it also
 * appears in fold1's train set.
 */
package com.dorsadex.nlp.uima.workflow.task.cv;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrossValidationBalancedSplitTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void categorySetsListTheFoldTrainFiles() throws Exception {
        File in = tmp.newFolder("in");
        int i = 0;
        // Two classes with three documents each, so each of the two folds can take documents of
        // both classes.
        for (String label : Arrays.asList("Apple", "Apple", "Apple", "Intel", "Intel", "Intel")) {
            // Each record is the quoted text, then the label, numbered by the counter so no two
            // lines are equal.
            FileUtils.writeStringToFile(new File(in, "doc" + (++i) + ".csv"),
                    "\"" + label + " news " + i + "\"," + label + "\n", StandardCharsets.UTF_8);
        }
        File out = new File(tmp.getRoot(), "out");
        Map<String, Object> params = new HashMap<>();
        params.put("inputFolder", in.getPath());
        params.put("splitOutputFolder", out.getPath());
        params.put("numFolds", "2");
        params.put("saveGlobalFile", "false");

        CrossValidationBalancedSplitTask task = new CrossValidationBalancedSplitTask();
        task.init(params);
        task.execute();

        List<String> trainSet = Files.readAllLines(new File(out, "fold1/trainSet.txt").toPath());
        List<String> appleSet = Files.readAllLines(new File(out, "fold1/Apple/setByCategory.txt").toPath());
        // The emptiness check matters: an empty class list would otherwise pass containsAll
        // trivially.
        assertTrue(!appleSet.isEmpty() && trainSet.containsAll(appleSet));
    }
}
