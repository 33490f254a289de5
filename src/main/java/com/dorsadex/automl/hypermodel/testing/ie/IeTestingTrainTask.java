/*
 * Per-field training step for the IE test model that creates one empty folder named after the
 * field inside the model folder. The composer creates one task per child field, all pointing to
 * the same model folder, so parallel runs only touch separate subfolders.
 */
package com.dorsadex.automl.hypermodel.testing.ie;

import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.nio.file.Files;

public class IeTestingTrainTask extends BaseTask {
    private static final String PARAM_MODEL_FOLDER = "modelFolder";
    private static final String PARAM_FIELD_NAME = "fieldName";

    @Parameter(PARAM_MODEL_FOLDER)
    private String modelFolder;

    @Parameter(PARAM_FIELD_NAME)
    private String fieldName;

    public void execute() {
        try {
            // For example, modelFolder /work/m and fieldName date give /work/m/date. If fieldName
            // is null, the `File` constructor throws `NullPointerException`, which is wrapped in
            // `SdkException` like any other failure.
            File outputPath = new File(modelFolder, fieldName);
            if (!outputPath.exists()) {
                Files.createDirectories(outputPath.toPath());
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Chains both parameters for the composer. The casts keep the `Descriptor` type so the calls
     * can be combined in one expression.
     */
    public static class Descriptor extends TaskDescriptor<IeTestingTrainTask> {

        public Descriptor() {
            super(IeTestingTrainTask.class);
        }

        public Descriptor modelFolder(String value) {
            return (Descriptor) parameter(PARAM_MODEL_FOLDER, value);
        }

        public Descriptor fieldName(String value) {
            return (Descriptor) parameter(PARAM_FIELD_NAME, value);
        }
    }
}
