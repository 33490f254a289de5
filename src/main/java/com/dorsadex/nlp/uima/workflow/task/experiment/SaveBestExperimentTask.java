/*
 * Writes the best experiment id from the workflow params into best-experiment.txt inside the
 * configured output directory. When no "experimentId" param is present, the file holds the text
 * "None". The nested Builder produces the task descriptor that carries the output directory.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment;

import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Saves the id of the best experiment as a text file in the output directory.
 */
public class SaveBestExperimentTask extends BaseTask {

    public static final String PARAM_OUTPUT_DIR = "outputDir";

    @Parameter(PARAM_OUTPUT_DIR)
    private String outputDir;

    @Override
    public void execute() {
        try {
            // The value is cast to String, so a non-String "experimentId" throws
            // ClassCastException, which the catch below wraps.
            String bestExperimentId = (String) params.getOrDefault("experimentId", "None");
            FileUtils.write(new File(outputDir, "best-experiment.txt"), bestExperimentId, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including a missing directory or an IO error while writing, is rethrown
            // as the unchecked SdkException.
            throw new SdkException(e);
        }
    }

    public static class Builder {
        private String outputDir;

        public Builder outputDir(String outputDir) {
            this.outputDir = outputDir;
            return this;
        }

        public TaskDescriptor<SaveBestExperimentTask> build() {
            TaskDescriptor<SaveBestExperimentTask> taskDescriptor = new TaskDescriptor<>(SaveBestExperimentTask.class);
            taskDescriptor.parameter(PARAM_OUTPUT_DIR, outputDir);
            return taskDescriptor;
        }
    }
}
