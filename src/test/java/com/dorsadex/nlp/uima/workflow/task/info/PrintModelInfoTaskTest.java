/*
 * Runs the model info task twice into the same output folder, the second time with a much shorter
 * experiment group id. It then parses the JSON file it writes and counts how often the new id
 * appears. Gson's fromJson throws if any text follows the JSON document, so leftover bytes from
 * the longer first run would fail the parse.
 */
package com.dorsadex.nlp.uima.workflow.task.info;

import com.dorsadex.automl.hypermodel.testing.ie.IeTestingHypermodel;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class PrintModelInfoTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A second run with a shorter experiment group id must leave valid JSON behind.
     */
    @Test
    public void rewritesModelInfoJsonWithShorterContent() throws Exception {
        File output = temp.newFolder("output");
        run(output, "experiment-group-with-a-long-id");
        // The first id has 31 characters and the second only 3, so the second content is shorter
        // than the first.
        run(output, "eg1");

        String json = new String(Files.readAllBytes(new File(output, PrintModelInfoTask.HYPER_MODEL_INFO_JSON_FILE).toPath()),
                StandardCharsets.UTF_8);
        Map<String, Object> modelInfo = GsonUtils.GSON.fromJson(json, GsonUtils.TYPE_MAP_STRING_OBJECT);
        // Counts only top-level values equal to eg1; exactly one entry must hold it, and no value
        // may be repeated.
        assertEquals(1, modelInfo.values().stream().filter("eg1"::equals).count());
    }

    private static void run(File output, String experimentGroupId) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put(PrintModelInfoTask.PARAM_OUTPUT_FOLDER, output.getAbsolutePath());
        // The hypermodel is passed by its fully qualified class name.
        params.put("hyperModelClass", IeTestingHypermodel.class.getName());
        params.put("experimentGroupId", experimentGroupId);
        PrintModelInfoTask task = new PrintModelInfoTask();
        task.init(params);
        task.execute();
    }
}
