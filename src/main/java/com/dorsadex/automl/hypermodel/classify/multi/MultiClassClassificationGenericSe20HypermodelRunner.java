/*
 * Trains the multi-class hypermodel locally from the multi training data folder. It uses the
 * hypermodel's code as the execution id and passes one run parameter.
 */
package com.dorsadex.automl.hypermodel.classify.multi;

import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class MultiClassClassificationGenericSe20HypermodelRunner {

  public static void main(String[] args) {

    String executionId = "multi-class-classification-generic-se-20";
    String workingDir = "${VDS_WORKING_DIR}/eval/";
    String trainingData = "${NLP_DATA_DIR}/training-data/multi/";
    Map<String, Object> parameters = new HashMap<>();
    // Boolean.TRUE.toString() stores the text "true", so balanceWeights reaches the configuration
    // as a String, not a Boolean.
    parameters.put("balanceWeights", Boolean.TRUE.toString());
    LocalTrainingConfiguration configuration = LocalTrainingConfiguration.builder()
        .inputDir(Paths.get(trainingData))
        .outputDir(Paths.get(workingDir))
        .parameters(parameters)
        .id(executionId)
        .build();
    ModelRunner.run(MultiClassClassificationGenericSe20Hypermodel.class, configuration);
  }

}
