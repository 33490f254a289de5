/*
 * Checks that combining IE detailed results works when the input folder is a relative path and the
 * sub-model folder holds its result file directly, with no fold folder between them. The result is
 * expected under a fold1 folder of the output.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CombineIeDetailedResultsTaskTest {

    // Under the relative folder "target", so the task gets relative paths.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

    @Test
    public void relativeInputFolderWithoutFoldIsCombined() throws Exception {
        File in = new File(tmp.getRoot(), "in");
        FileUtils.writeStringToFile(new File(in, "tax/doc.results.json"),
                "{\"extractedClass\":\"A\",\"goldClass\":\"A\",\"score\":1.0}\n", StandardCharsets.UTF_8);
        File out = new File(tmp.getRoot(), "out");

        CombineIeDetailedResultsTask task = new CombineIeDetailedResultsTask();
        task.inputFolder = in.getPath();
        task.outputFolder = out.getPath();
        task.subModelsJson = "[\"tax\"]";
        task.execute();

        // The only input file was in/tax/doc.results.json, with no fold level, yet it must come
        // out as out/fold1/doc.results.json.
        assertTrue(new File(out, "fold1/doc.results.json").isFile());
    }
}
