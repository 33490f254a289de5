/*
 * Runs the two class-splitting tasks through the training-task worker executor, which picks the
 * task from the _taskClass metadata, then checks the per-class set files they write and the global
 * variables they return. The shared run helper writes the six input documents, builds the task
 * input and requires a SUCCESS status, so each test only inspects outputs. Because run calls
 * newFolder("in"), it can be called only once per test.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorsadex.nlp.uima.workflow.async.worker.training.TrainingTaskWorkerExecutor;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The split tasks run as the worker runs them, on six one-record CSV documents of three classes. */
public class SplitByClassSubtasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void binarySplitKeepsTheTwoLargestClasses() throws Exception {
        File out = tmp.newFolder("out");
        // The class counts are three, two and one. The largest class becomes the positive class,
        // the second largest the negative class, and the one-document class gets no folder.
        Map<String, Object> vars = run(BinarySplitByClassTask.class, out.getPath());

        assertEquals("Apple", vars.get("_GLOBAL_positiveClass"));
        assertEquals("Intel", vars.get("_GLOBAL_negativeClass"));
        assertEquals(3, lines(new File(out, "Apple/setByCategory.txt")).size());
        assertEquals(2, lines(new File(out, "Intel/setByCategory.txt")).size());
        assertFalse(new File(out, "Microsoft").exists());
    }

    @Test
    public void oneVsAllSplitWritesYesAndNoSetsPerClass() throws Exception {
        File out = tmp.newFolder("out");
        // This test passes the base folder with a trailing separator and the binary test passes it
        // without one; the files are read back under the same out folder in both cases.
        run(SplitByClassWithOvATask.class, out.getPath() + File.separator);

        // Yes holds a class's own documents and No holds all the others: 1 and 5 for the
        // one-document class, and 6 - 2 = 4 in No for the two-document class.
        assertEquals(1, lines(new File(out, "Microsoft/Yes/setByCategory.txt")).size());
        assertEquals(5, lines(new File(out, "Microsoft/No/setByCategory.txt")).size());
        assertEquals(4, lines(new File(out, "Intel/No/setByCategory.txt")).size());
    }

    private Map<String, Object> run(Class<?> taskClass, String outputBaseFolder) throws Exception {
        File in = tmp.newFolder("in");
        int i = 0;
        for (String label : Arrays.asList("Apple", "Apple", "Apple", "Intel", "Intel", "Microsoft")) {
            // Each file is one CSV record: the quoted text, then the class label. The shared
            // counter numbers the file and also goes into the text, so all six lines differ and
            // none collapse in the line set.
            FileUtils.writeStringToFile(new File(in, "doc" + (++i) + ".csv"),
                    "\"" + label + " news " + i + "\"," + label + "\n", StandardCharsets.UTF_8);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("executionId", "1");
        data.put("inputFolder", in.getPath());
        data.put("outputBaseFolder", outputBaseFolder);
        data.put("globalFileName", "all.txt");
        TaskInput<Map<String, Object>> input = new TaskInput<>("u", "training-task", "split", data)
                .addMetadata("_taskClass", taskClass.getName());

        TaskResult<Map<String, Object>> result = new TrainingTaskWorkerExecutor().execute(input);
        assertEquals(TaskStatus.SUCCESS, result.getStatus());
        // The returned data holds the variables the task produced, such as the _GLOBAL_ class
        // names checked above.
        return result.getData();
    }

    /**
     * Gives a set so that line order does not matter and repeated lines count once.
     */
    private static HashSet<String> lines(File file) throws Exception {
        return new HashSet<>(Files.readAllLines(file.toPath()));
    }
}
