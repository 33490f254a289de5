/*
 * Workflow task that reads the id of the best experiment from a file and publishes it, plus the
 * path of that experiment's parameters file, as local process variables of the parent execution.
 * The Descriptor builder sets the file and working-directory parameters that execute later reads.
 */
package com.dorsadex.nlp.uima.workflow.task.hpo;

import com.dorsadex.nlp.uima.workflow.task.BaseEngineTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadHpoResutlsTask extends BaseEngineTask {

    private static final Logger logger = LoggerFactory.getLogger(LoadHpoResutlsTask.class);

    public static final String PARAM_BEST_EXPERIMENT_FILE = "bestExperimentFile";
    public static final String PARAM_WORKING_DIR = "workingDir";

    @Parameter(PARAM_BEST_EXPERIMENT_FILE)
    private String bestExperimentFile;

    @Parameter(PARAM_WORKING_DIR)
    private String workingDir;

    public static class Descriptor extends TaskDescriptor<LoadHpoResutlsTask> {

        public Descriptor() {
            super(LoadHpoResutlsTask.class);
        }

        public Descriptor bestExperimentFile(String bestExperimentFile) {
            parameter(PARAM_BEST_EXPERIMENT_FILE, bestExperimentFile);
            return this;
        }

        public Descriptor workingDir(String workingDir) {
            parameter(PARAM_WORKING_DIR, workingDir);
            return this;
        }
    }

    @Override
    public void execute() {
        try {
            // The whole file, decoded as UTF-8, becomes the id, used as read without trimming.
            String bestExperimentId = new String(Files.readAllBytes(Paths.get(bestExperimentFile)),
                    StandardCharsets.UTF_8);

            String parentExecutionId = getParentExecutionId();
            setProcessVariableLocal(parentExecutionId, "bestExperiment", bestExperimentId);
            // Both names go on the parent execution, so later steps of the enclosing process can
            // read either one.
            setProcessVariableLocal(parentExecutionId, "experimentId", bestExperimentId);

            // Plain string concatenation: workingDir "/runs/" and id "exp7" give
            // "/runs/exp7/config/parameters.json".
            String parametersFilePath = workingDir + bestExperimentId + "/config/parameters.json";
            logger.info("Export {} = {}", "experimentConfigurationPath", parametersFilePath);
            setProcessVariableLocal(parentExecutionId, "experimentConfigurationPath", parametersFilePath);

        } catch (Exception e) {
            // Any failure, including a missing or unreadable file, is rethrown as SdkException.
            throw new SdkException(e);
        }
    }
}
