/*
 * Copies the whole directory tree at inputPath into outputPath, creating outputPath and any
 * missing parents first. When inputPath does not exist the task does nothing and creates no
 * output. The nested Builder puts both paths into a TaskDescriptor under the same parameter names
 * the task's fields are bound to. Any I/O failure is rethrown as SdkException.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * Copy corrections from the input directory to the output directory
 */
public class CopyCorrectionsTask extends BaseTask {
    public static final String PARAM_INPUT_PATH = "inputPath";
    public static final String PARAM_OUTPUT_PATH = "outputPath";

    @Parameter(PARAM_INPUT_PATH)
    private String inputPath;

    @Parameter(PARAM_OUTPUT_PATH)
    private String outputPath;

    @Override
    public void execute() {
        try {
            Path inputDirPath = Paths.get(inputPath);
            // A missing input directory is not an error; the task simply ends.
            if (Files.exists(inputDirPath)) {
                Path outputDirPath = Paths.get(outputPath);
                Files.createDirectories(outputDirPath);
                // Commons IO merges into an existing output directory, and files with the same
                // relative path are overwritten.
                FileUtils.copyDirectory(inputDirPath.toFile(), outputDirPath.toFile());
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    public static class Builder {
        @Parameter(PARAM_INPUT_PATH)
        private String inputPath;

        @Parameter(PARAM_OUTPUT_PATH)
        private String outputPath;

        public Builder inputPath(String inputPath) {
            this.inputPath = inputPath;
            return this;
        }

        public Builder outputPath(String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        /**
         * The descriptor carries the two paths under the parameter names that the task's fields
         * declare.
         */
        public TaskDescriptor<CopyCorrectionsTask> build() {
            TaskDescriptor<CopyCorrectionsTask> taskDescriptor = new TaskDescriptor<>(CopyCorrectionsTask.class);
            taskDescriptor.parameter(PARAM_INPUT_PATH, inputPath);
            taskDescriptor.parameter(PARAM_OUTPUT_PATH, outputPath);
            return taskDescriptor;
        }
    }
}
