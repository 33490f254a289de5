package com.dorsadex.vds.nlp.hypermodel.classify.binary.generic;

import com.dorsadex.vds.nlp.hypermodel.runner.HyperModelRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class which allows to run model in a local environment.
 * <p>
 * Use properties to define working directory, training set location.
 */
public class GenericBinaryClassificationRunner {

    public static void main(String[] args) throws Exception {
        String executionId = "generic-binary-classification";
        // The placeholder stays a literal string in Java; nothing shown here substitutes it.
        String workingDir = "${VDS_WORKING_DIR}/eval/";
        String trainingData = "path to training set";

        // Gives a log folder of "${VDS_WORKING_DIR}/eval/generic-binary-classification/logs/".
        System.setProperty("WORKFLOW_LOG_FOLDER", workingDir + executionId + "/logs/");

        Map<String, Object> params = new HashMap<>();

        new HyperModelRunner(executionId, GenericBinaryClassificationHypermodel.class)
                .useLocalWorkingDir(workingDir)
                .withTrainingSet(trainingData, 100)
                .withParameters(params)
                .resetProcess()
                .runLocally();
    }
}
