/*
 * Training step for the classification test model that trains nothing. It creates the model folder
 * and three empty subfolders beneath it: model, languageModel and config. These are built one
 * after another, so a rerun over an existing layout leaves the folders unchanged and does not
 * fail.
 */
package com.dorsadex.automl.hypermodel.testing.classification;

import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.nio.file.Files;

public class ClassificationTestingTrainTask extends BaseTask {
    private static final String PARAM_MODEL_FOLDER = "modelFolder";
    private static final String MODEL_FOLDER = "model";
    private static final String LANGUAGE_MODEL_FOLDER = "languageModel";
    private static final String CONFIG_FOLDER = "config";

    /**
     * Injected from the modelFolder parameter set through `Descriptor.modelFolder`.
     */
    @Parameter(PARAM_MODEL_FOLDER)
    private String modelFolder;

    /**
     * The root folder is created first, followed by each child. For example, modelFolder /work/m
     * yields /work/m, /work/m/model, /work/m/languageModel and /work/m/config.
     */
    public void execute() {
        File modelPath = new File(modelFolder);
        createFolder(modelPath);
        createFolder(new File(modelPath, MODEL_FOLDER));
        createFolder(new File(modelPath, LANGUAGE_MODEL_FOLDER));
        createFolder(new File(modelPath, CONFIG_FOLDER));
    }

    /**
     * Skips folders that already exist. `createDirectories` also creates any missing parents. Any
     * failure, including a file occupying the path, is wrapped in `SdkException`.
     */
    private void createFolder(File folder) {
        try {
            if (!folder.exists()) {
                Files.createDirectories(folder.toPath());
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Builds the task entry for a composer. The cast lets `modelFolder(...)` be chained and passed
     * straight to `addTask`.
     */
    public static class Descriptor extends TaskDescriptor<ClassificationTestingTrainTask> {

        public Descriptor() {
            super(ClassificationTestingTrainTask.class);
        }

        public Descriptor modelFolder(String value) {
            return (Descriptor) parameter(PARAM_MODEL_FOLDER, value);
        }
    }
}
