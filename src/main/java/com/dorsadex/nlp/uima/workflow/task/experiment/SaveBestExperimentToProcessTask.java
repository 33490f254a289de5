/*
 * Reads a file whose first line names the best experiment and stores that line in the running
 * process. The same line is written as both bestExperiment and experimentId.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment;

import com.dorsadex.nlp.uima.workflow.task.BaseEngineTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.util.List;

import org.activiti.engine.runtime.ProcessInstance;
import org.apache.commons.io.FileUtils;

public class SaveBestExperimentToProcessTask extends BaseEngineTask {

    public static final String PARAM_BEST_EXPERIMENTS_FILE_PATH = "bestExperimentFilePath";

    @Override
    public void execute() {
        try {
            File bestExperimentsFile = new File(((String) params.get(PARAM_BEST_EXPERIMENTS_FILE_PATH)));
            // FileUtils.readLines reads the whole file, but only the first line is used. An empty
            // file makes get(0) throw, and the exception is reported as an SdkException.
            List<String> experiments = FileUtils.readLines(bestExperimentsFile);
            // The process instance this task runs in.
            ProcessInstance instance = engine.getRuntimeService()
                    .createProcessInstanceQuery()
                    .processInstanceId(bpTask.getProcessInstanceId())
                    .list().get(0);

            // The variable is set on the process instance through the runtime service, so it is
            // visible process-wide rather than only to this task.
            engine.getRuntimeService().setVariable(instance.getProcessInstanceId(),
                    "bestExperiment",
                    experiments.get(0)
            );
            engine.getRuntimeService().setVariable(instance.getProcessInstanceId(),
                    "experimentId",
                    experiments.get(0)
            );

        } catch (Exception e) {
            throw new SdkException(e);
        }
    }
}
