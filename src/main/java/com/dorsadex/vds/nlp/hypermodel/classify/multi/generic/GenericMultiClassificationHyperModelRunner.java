/*
 * Runs the multiclass hypermodel on the local machine. Fixed paths and ids are first set as JVM
 * system properties; then a HyperModelRunner is configured with the working directory, training
 * set and an empty parameter map, and started with runLocally().
 */
package com.dorsadex.vds.nlp.hypermodel.classify.multi.generic;

import com.dorsadex.vds.nlp.hypermodel.runner.HyperModelRunner;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class which allows to run multi class classification model in a local environment.
 * <p>
 * Use system properties to define working directory, training set location.
 */
public class GenericMultiClassificationHyperModelRunner {

    public static void main(String[] args) throws Exception {
        String executionId = "bankname-classify";
        String workingDir = "c:/results/";
        String trainingSetPath = "C:/data/Class_Data/ClassifData1";
        String lmTrainRetryAttempts = "5";

        // The properties are set before the runner is built, so code that reads them during the
        // run sees these values; the log folder resolves to c:/results/bankname-classify/logs/.
        System.setProperty("WORKFLOW_LOG_FOLDER", workingDir + executionId + "/logs/");
        System.setProperty("EVAL_WORKING_DIR", workingDir);
        System.setProperty("EGID", executionId);
        System.setProperty("LM_TRAIN_RETRY_ATTEMPTS", lmTrainRetryAttempts);
        // The pattern MMdd-HHmmss gives month, day, hour, minute and second with no year, taken
        // from the local clock at launch.
        System.setProperty("CURRENT_TIMESTAMP", DateTimeFormatter.ofPattern("MMdd-HHmmss").format(LocalDateTime.now()));

        Map<String, Object> params = new HashMap<>();

        new HyperModelRunner(executionId, GenericMultiClassificationHypermodel.class)
                .useLocalWorkingDir(workingDir)
                .withTrainingSet(trainingSetPath, 500)
                .withParameters(params)
                .runLocally();
    }
}
