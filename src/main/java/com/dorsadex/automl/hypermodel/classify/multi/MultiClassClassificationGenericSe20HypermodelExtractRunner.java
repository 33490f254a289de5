/*
 * Runs a trained multi-class model locally. It puts the input, output and trained model
 * directories into a LocalExecutionConfiguration and passes it, with the hypermodel class, to
 * ModelRunner.
 */
package com.dorsadex.automl.hypermodel.classify.multi;

import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalExecutionConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;

public class MultiClassClassificationGenericSe20HypermodelExtractRunner {

  public static void main(String[] args) {
    // The input is the training-data root, not the multi subfolder the training runner reads from.
    Path inputDirPath = Paths.get("${NLP_DATA_DIR}/training-data/");
    Path outputDirPath = Paths.get(
        "${VDS_WORKING_DIR}/eval/out");
    Path trainedModelPath = Paths.get(
        "${VDS_WORKING_DIR}/eval/multi-class-classification-se-20/output/model/");
    ModelRunner.run(MultiClassClassificationGenericSe20Hypermodel.class,
        LocalExecutionConfiguration.builder()
            .inputDir(inputDirPath)
            .outputDir(outputDirPath)
            .trainedModelDir(trainedModelPath)
            .build());
  }
}
