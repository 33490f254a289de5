/*
 * Checks that calculating weights replaces an existing result file completely, instead of
 * appending to it or keeping any of its old lines.
 */
package com.dorsadex.nlp.uima.workflow.model.ie;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalculateWeightsTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rerunReplacesTheOldWeights() throws Exception {
        File tokens = tmp.newFile("tokens.csv");
        FileUtils.writeStringToFile(tokens, "a,2\n", StandardCharsets.UTF_8);
        File result = tmp.newFile("weights.csv");
        // Filled beforehand with two CRLF-terminated lines; after the run none of them may remain.
        FileUtils.writeStringToFile(result, "old,1.0\r\nstale,2.0\r\n", StandardCharsets.UTF_8);
        Map<String, Object> params = new HashMap<>();
        params.put("tokensFile", tokens.getPath());
        params.put("resultFile", result.getPath());

        CalculateWeightsTask task = new CalculateWeightsTask();
        task.init(params);
        task.execute();

        // The single token a with count 2 gives the weight 1.0, and the whole file must be exactly
        // that one line, so any leftover old line fails the test.
        assertEquals(Collections.singletonList("a,1.0"), Files.readAllLines(result.toPath()));
    }
}
