/*
 * Writes info.txt into the output folder with a single line giving the training time. The time is
 * the current local date-time in ISO-8601 format without an offset. Builder produces a task
 * descriptor with only the output folder set.
 */
package com.dorsadex.nlp.uima.workflow.task.info;

import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class PrintMetaInfoTask extends BaseTask {

    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String MODEL_INFO_FILE = "info.txt";

    @Parameter(PARAM_OUTPUT_FOLDER)
    private String outputFolder;

    @Override
    public void execute() {
        try {
            Path outputPath = Paths.get(outputFolder);

            // Creates the folder and any missing parents before the write, which needs an existing
            // directory.
            if (!outputPath.toFile().exists()) {
                Files.createDirectories(outputPath);
            }

            // LocalDateTime.now uses the JVM default time zone. If an extended-info task already
            // ran getDateUTC in the same JVM, that zone is UTC.
            String info = "Training date: " + LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);

            // CREATE with TRUNCATE_EXISTING replaces any earlier content instead of appending.
            Files.write(Paths.get(outputFolder, MODEL_INFO_FILE), info.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            // Any failure, including directory creation, is rethrown as SdkException so the task
            // fails.
            throw new SdkException(e);
        }
    }

    public static class Builder {
        private String outputFolder;

        public Builder outputFolder(String outputFolder) {
            this.outputFolder = outputFolder;
            return this;
        }

        public TaskDescriptor<PrintMetaInfoTask> build() {
            // The descriptor is tied to this task class and carries only the output folder.
            TaskDescriptor<PrintMetaInfoTask> taskDescriptor = new TaskDescriptor(PrintMetaInfoTask.class);
            taskDescriptor.parameter(PrintMetaInfoTask.PARAM_OUTPUT_FOLDER, outputFolder);
            return taskDescriptor;
        }
    }
}
