/*
 * Trains the binary hypermodel locally. main builds a LocalTrainingConfiguration from the binary
 * training data folder, a working directory, an empty parameter map and an execution id, then
 * passes it to ModelRunner.
 */
package com.dorsadex.automl.hypermodel.classify.binary;

import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class BinaryClassificationGenericSe20HypermodelRunner {

  public static void main(String[] args) {

    // Same value as the hypermodel's ModelDescription code and the path segment the extract runner
    // reads the model from.
    String executionId = "binary-classification-generic-se-20";
    String workingDir = "${VDS_WORKING_DIR}/eval/";
    String trainingData = "${NLP_DATA_DIR}/training-data/binary/";
    // Left empty, so this run passes no parameters, whereas the multi-class runner puts
    // balanceWeights into its map.
    Map<String, Object> parameters = new HashMap<>();
    LocalTrainingConfiguration configuration = LocalTrainingConfiguration.builder()
        .inputDir(Paths.get(trainingData))
        .outputDir(Paths.get(workingDir))
        .parameters(parameters)
        .id(executionId)
        .build();
    ModelRunner.run(BinaryClassificationGenericSe20Hypermodel.class, configuration);
  }

}
