/*
 * Writes the value of one named workflow parameter to a file through JsonSerializationUtil. It
 * looks the name up in the parameter map that BaseTask exposes at run time. Its Builder produces a
 * TaskDescriptor holding the parameter name and the target file path. The engine injects these
 * into the two annotated fields before execute runs.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to save workflow parameter to file
 */
public class SaveParameterToFileTask extends BaseTask {
    private static final Logger logger = LoggerFactory.getLogger(SaveParameterToFileTask.class);

    public static final String OUTPUT_FILE = "outputFile";
    public static final String PARAMETER_NAME = "parameterName";

    @Parameter(PARAMETER_NAME)
    protected String parameterName;

    @Parameter(OUTPUT_FILE)
    protected String outputFile;

    @Override
    public void execute() {
        try {
            // The lookup key is the value of parameterName, not the constant "parameterName"
            // itself.
            Object parameterValue = getParameters().get(parameterName);
            // A missing or null value writes nothing, so no file is created and any existing file
            // at outputFile is left unchanged.
            if (parameterValue != null) {
                JsonSerializationUtil.writeObject(outputFile, parameterValue);
            } else {
                logger.info("{} was not found in parameters. Skip save.", parameterName);
            }
        } catch (Exception e) {
            // Write failures reach the workflow as SdkException.
            throw new SdkException(e);
        }
    }

    public static class Builder {
        protected String outputFile;
        protected String parameterName;

        public Builder outputFile(String outputFile) {
            this.outputFile = outputFile;
            return this;
        }
        public Builder parameterName(String parameterName) {
            this.parameterName = parameterName;
            return this;
        }

        public TaskDescriptor<SaveParameterToFileTask> build() {
            TaskDescriptor<SaveParameterToFileTask> taskDescriptor = new TaskDescriptor<>(SaveParameterToFileTask.class);
            taskDescriptor.parameter(OUTPUT_FILE, outputFile);
            taskDescriptor.parameter(PARAMETER_NAME, parameterName);
            return taskDescriptor;
        }
    }
}
