/*
 * Runs the combine task over a single sub-model, "tax", that has one result file, and checks that
 * the file comes out unchanged under its fold. The task's fields are set directly before execute.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CombineClassificationDetailedResultsTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void singleSubModelIsWrittenAsIs() throws Exception {
        File in = tmp.newFolder("in");
        String result = "{\"extractedClass\":\"A\",\"goldClass\":\"A\",\"score\":\"0.7\"}";
        FileUtils.writeStringToFile(new File(in, "tax/work/eval/folds/fold1/doc.results.json"), result, StandardCharsets.UTF_8);
        File out = new File(tmp.getRoot(), "out");

        CombineClassificationDetailedResultsTask task = new CombineClassificationDetailedResultsTask();
        task.inputFolder = in.getPath();
        task.outputFolder = out.getPath();
        task.subModelsJson = "[\"tax\"]";
        task.execute();

        // trim drops any trailing newline in the written file, so only the JSON itself is
        // compared.
        assertEquals(result, FileUtils.readFileToString(new File(out, "fold1/doc.results.json"), StandardCharsets.UTF_8).trim());
    }
}
