/*
 * Copies the chosen classifier setup into the experiment parameter JSON file in place. execute
 * loads the experiment map and reads a serialized ClassifierConfiguration from the best-algorithm
 * file. If that read works, it replaces "mlConfig" and "trainingArguments" and writes the map back
 * to the same path. Later tasks that read "trainingArguments", such as the parameter estimation
 * task, then see the chosen arguments.
 */
package com.dorsadex.automl.search.hpo;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateExperimentParamsTask extends BaseTask {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String PARAM_PARAMETER_JSON_FILE = "parameterJsonFile";
    private static final String PARAM_BEST_ALGORITHM_FILE = "bestAlgorithmFile";

    @Parameter(PARAM_PARAMETER_JSON_FILE)
    protected String parameterJsonFile;

    @Parameter(PARAM_BEST_ALGORITHM_FILE)
    protected String bestAlgorithmFile;

    @Override
    public void execute() {
        try {
            Map<String, Object> experimentParams;
            Optional<ClassifierConfiguration> algorithmConfig;

            experimentParams = ModelConfigurationUtils.loadExperimentConfiguration(parameterJsonFile);
            // An unreadable best-algorithm file yields an empty Optional, and the experiment file
            // is then left unchanged.
            algorithmConfig = loadBestAlgorithmParams(bestAlgorithmFile);

            if (algorithmConfig.isPresent()) {
                ClassifierConfiguration config = algorithmConfig.get();

                experimentParams.put("mlConfig", config.getMlConfig());
                // Replaces both entries whole, so earlier training arguments are dropped, not
                // merged.
                experimentParams.put("trainingArguments", config.getAlgorithmParameter());

                // Writes over the file it was loaded from, so this task is not repeatable against
                // the original configuration.
                JsonSerializationUtil.writeObject(parameterJsonFile, experimentParams);
            }
        }catch (Exception e){
            // Every other failure, including a load error on the experiment file, is logged and
            // rethrown wrapped in SdkException, which stops the task.
            logger.error("Could not update the configuration with new classifier : {}", bestAlgorithmFile);
            throw new SdkException(e);
        }
    }

    private Optional<ClassifierConfiguration> loadBestAlgorithmParams(String bestAlgorithmFile) {
        try {
            // Only IOException is treated as "no best algorithm". A file holding another type
            // fails the cast with ClassCastException, which reaches the catch in execute.
            return Optional.of((ClassifierConfiguration) JsonSerializationUtil.readObject(new File(bestAlgorithmFile)));
        } catch (IOException e) {
            logger.warn("Best algorithm configuration cannot be read from file : {}", bestAlgorithmFile);
            return Optional.empty();
        }
    }

    public static class Descriptor extends TaskDescriptor<UpdateExperimentParamsTask> {

        public Descriptor() {
            super(UpdateExperimentParamsTask.class);
        }

        /**
         * Returns this explicitly instead of the parameter result, so the chain keeps the
         * Descriptor type.
         */
        public Descriptor parameterJsonFile(String parameterJsonFile) {
            parameter(PARAM_PARAMETER_JSON_FILE, parameterJsonFile);
            return this;
        }

        public Descriptor bestAlgorithmFile(String bestAlgorithmFile) {
            parameter(PARAM_BEST_ALGORITHM_FILE, bestAlgorithmFile);
            return this;
        }
    }
}
