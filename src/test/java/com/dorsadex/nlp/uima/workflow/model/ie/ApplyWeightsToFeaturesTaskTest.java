/*
 * Checks that applying weights fails with an SdkException when the weights file it names does not
 * exist. The features folder holds one non-empty feature file, so the failure comes from the
 * missing weights and not from an empty input.
 */
package com.dorsadex.nlp.uima.workflow.model.ie;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplyWeightsToFeaturesTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(expected = SdkException.class)
    public void missingWeightsFileFailsTheTask() throws Exception {
        File features = tmp.newFolder("features");
        FileUtils.writeStringToFile(new File(features, "doc.fe"), "1 0.5 abc|f\n", StandardCharsets.UTF_8);
        Map<String, Object> params = new HashMap<>();
        params.put("featuresDir", features.getPath());
        // This is only a path under the temporary root; nothing is ever written there, so the file
        // is absent.
        params.put("weightsFile", new File(tmp.getRoot(), "weights.csv").getPath());

        ApplyWeightsToFeaturesTask task = new ApplyWeightsToFeaturesTask();
        task.init(params);
        task.execute();
    }
}
