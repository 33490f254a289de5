/*
 * Applies an already trained IeGenericSe20Hypermodel to a directory of test documents on the local
 * machine. main builds a LocalExecutionConfiguration from the model, input and output paths and an
 * empty parameter map, then hands it with the model class to ModelRunner.run.
 */
package com.dorsadex.automl.hypermodel.ie.generic;

import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalExecutionConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class IeGenericSe20HypermodelExtractRunner {
    public static void main(String[] args) {
        // Parameters
        Path modelPath = Paths.get("path to model");
        Path output = Paths.get("path to stats dir");
        Path inputDirPath = Paths.get("path to test set");
        // The map stays empty, so no model parameter is overridden for this run.
        Map<String, Object> parameters = new HashMap<>();
        // trainedModelDir is what separates this execution setup from the training runner, which
        // builds a LocalTrainingConfiguration with fields instead.
        LocalExecutionConfiguration configuration = LocalExecutionConfiguration.builder()
                .inputDir(inputDirPath)
                .outputDir(output)
                .trainedModelDir(modelPath)
                .parameters(parameters)
                .build();
        ModelRunner.run(
                IeGenericSe20Hypermodel.class,
                configuration
        );
    }
}
