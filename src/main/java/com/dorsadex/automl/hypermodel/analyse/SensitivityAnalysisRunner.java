/*
 * Runs one local training of the multi-class classification hypermodel with dataset sensitivity
 * analysis selected. The main method fills a parameter map, combines it with the input, test and
 * output folders in a local training configuration, and passes the hypermodel class and that
 * configuration to the model runner.
 */
package com.dorsadex.automl.hypermodel.analyse;

import com.dorsadex.automl.hypermodel.classify.multi.MultiClassClassificationGenericSe20Hypermodel;
import com.dorsadex.automl.model.info.SensitivityAnalysisType;
import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class SensitivityAnalysisRunner {

    private static final Path TRAINING_SET_FOLDER = Paths.get("path to directory with training set");
    private static final Path TEST_SET_FOLDER = Paths.get("path to directory with training set");
    private static final Path LOCAL_WORKING_FOLDER = Paths.get("path to directory to store training results");

    public static void main(String[] args) {
        Map<String, Object> parameters = new HashMap<>();
        // The map holds mixed value types: an Integer here, the String "true" rather than a
        // Boolean below, and an enum constant last. Whatever reads these parameters receives each
        // value in exactly that form.
        parameters.put("fieldsInParallel", 3);
        parameters.put("balanceWeights", Boolean.TRUE.toString());
        parameters.put("sensitivityAnalysisType", SensitivityAnalysisType.DATA_SET);

        LocalTrainingConfiguration localConfiguration = LocalTrainingConfiguration.builder()
                .inputDir(TRAINING_SET_FOLDER)
                .testSetDir(TEST_SET_FOLDER)
                .outputDir(LOCAL_WORKING_FOLDER)
                .parameters(parameters)
                .build();

        ModelRunner.run(MultiClassClassificationGenericSe20Hypermodel.class, localConfiguration);
    }

}
