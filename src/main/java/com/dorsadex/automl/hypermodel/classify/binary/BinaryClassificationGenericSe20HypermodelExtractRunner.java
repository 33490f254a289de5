/*
 * Runs an already trained binary model locally. main puts an input directory, an output directory
 * and the trained model directory into a LocalExecutionConfiguration, then hands it with the
 * hypermodel class to ModelRunner.
 */
package com.dorsadex.automl.hypermodel.classify.binary;

import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalExecutionConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;

public class BinaryClassificationGenericSe20HypermodelExtractRunner {

  public static void main(String[] args) {
    Path inputDirPath = Paths.get("${NLP_DATA_DIR}/training-data/");
    Path outputDirPath = Paths.get(
        "${VDS_WORKING_DIR}/eval/out");
    // The directory segment after eval/ matches the execution id used by the binary training
    // runner.
    Path trainedModelPath = Paths.get(
        "${VDS_WORKING_DIR}/eval/binary-classification-generic-se-20/output/model/");
    ModelRunner.run(BinaryClassificationGenericSe20Hypermodel.class,
        LocalExecutionConfiguration.builder()
            .inputDir(inputDirPath)
            .outputDir(outputDirPath)
            .trainedModelDir(trainedModelPath)
            .build());
  }
}
