/*
 * Moves every path under the input folder whose path string ends with the configured extension
 * into outputFolder/suffix, and keeps its location relative to the input folder. The workflow
 * engine fills the four annotated fields from task parameters before execute runs. The nested
 * Builder produces a TaskDescriptor that carries the same four parameter names. A failed walk
 * aborts the task with an SdkException, while a failed single move is only logged and the walk
 * goes on.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves all files from input folder with specific extension to subfolder with specified {@code suffix}
 * inside {@code outputFile}
 */
public class MoveFilesRecursivelyTask extends BaseTask {
    private static final Logger logger = LoggerFactory.getLogger(MoveFilesRecursivelyTask.class);

    public static final String INPUT_FOLDER = "inputFolder";
    public static final String OUTPUT_FOLDER = "outputFile";
    public static final String OUTPUT_FOLDER_SUFFIX = "suffix";
    public static final String PARAM_EXTENSION = "extension";

    @Parameter(INPUT_FOLDER)
    protected String inputFolder;

    @Parameter(OUTPUT_FOLDER)
    protected String outputFolder;

    @Parameter(OUTPUT_FOLDER_SUFFIX)
    protected String suffix;

    @Parameter(PARAM_EXTENSION)
    protected String extension;

    @Override
    public void execute() {
        Path inputDirPath = Paths.get(inputFolder);
        Path outputDirPath = Paths.get(outputFolder);

        // Files.walk visits the input folder itself and every nested entry depth-first. The
        // try-with-resources closes the stream, which releases the directory handles it holds
        // open.
        try (Stream<Path> paths = Files.walk(inputDirPath)) {
            paths
                    .filter(path -> path.toString().endsWith(extension))
                    .forEach(path -> {
                        // Example: inputFolder /in, outputFile /out, suffix done and file
                        // /in/a/b.xml give /out/done/a/b.xml.
                        Path outputFilePath = Paths.get(outputDirPath.toString(), suffix, inputDirPath.relativize(path).toString());
                        try {
                            // Parent folders are created first because Files.move does not create
                            // missing directories.
                            Files.createDirectories(outputFilePath.getParent());
                            // REPLACE_EXISTING overwrites a file already at the target instead of
                            // failing with FileAlreadyExistsException.
                            Files.move(path, outputFilePath, StandardCopyOption.REPLACE_EXISTING);
                        }catch (IOException e) {
                            logger.error("Error during moving file: {} -> {}", path, outputFilePath, e);
                        }
                    });
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    public static class Builder {
        protected String inputFolder;
        protected String outputFolder;
        protected String suffix;
        protected String extension;

        public Builder inputFolder(String inputFolder) {
            this.inputFolder = inputFolder;
            return this;
        }

        public Builder outputFolder(String outputFolder) {
            this.outputFolder = outputFolder;
            return this;
        }

        public Builder suffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public Builder extension(String extension) {
            this.extension = extension;
            return this;
        }

        public TaskDescriptor<MoveFilesRecursivelyTask> build() {
            TaskDescriptor<MoveFilesRecursivelyTask> taskDescriptor =
                    new TaskDescriptor<>(MoveFilesRecursivelyTask.class);
            taskDescriptor.parameter(INPUT_FOLDER, inputFolder);
            taskDescriptor.parameter(OUTPUT_FOLDER, outputFolder);
            taskDescriptor.parameter(OUTPUT_FOLDER_SUFFIX, suffix);
            taskDescriptor.parameter(PARAM_EXTENSION, extension);
            return taskDescriptor;
        }
    }
}
