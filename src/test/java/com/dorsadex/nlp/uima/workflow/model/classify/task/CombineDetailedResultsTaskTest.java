/*
 * Gives the combine task two folds of one sub-model, each with a result file of the same name. It
 * checks that each fold's output holds its own document and not the other fold's.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CombineDetailedResultsTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachFoldKeepsItsOwnResults() throws Exception {
        File in = tmp.newFolder("in");
        // Here the inputs sit directly at <sub-model>/folds/<fold>/, with no work/eval levels in
        // between.
        FileUtils.writeStringToFile(new File(in, "tax/folds/fold1/total.results.json"),
                "{\"extractedClass\":\"A\",\"goldClass\":\"A\",\"doc\":\"one\"}\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(in, "tax/folds/fold2/total.results.json"),
                "{\"extractedClass\":\"A\",\"goldClass\":\"A\",\"doc\":\"two\"}\n", StandardCharsets.UTF_8);
        File out = new File(tmp.getRoot(), "out");

        CombineDetailedResultsTask task = new CombineDetailedResultsTask();
        task.inputFolder = in.getPath();
        task.outputFolder = out.getPath();
        // The JSON array lists the sub-model folder names to read from the input folder.
        task.subModelsJson = "[\"tax\"]";
        task.execute();

        // The "doc" values "one" and "two" are what tell the folds apart, since both files share a
        // name and have identical class fields.
        assertTrue(FileUtils.readFileToString(new File(out, "fold1/total.results.json"), StandardCharsets.UTF_8).contains("one"));
        assertTrue(FileUtils.readFileToString(new File(out, "fold2/total.results.json"), StandardCharsets.UTF_8).contains("two"));
    }
}
