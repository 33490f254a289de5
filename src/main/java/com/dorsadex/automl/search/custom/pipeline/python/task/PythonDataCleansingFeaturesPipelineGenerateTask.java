/*
 * Builds a generic Python pipeline bridge from the task's parameter fields and uses it to generate
 * cleansing features instead of training. init assembles the bridge from the working, input,
 * output and resource directories plus three named pipeline parameters, then starts it. execute
 * calls generate and then closes the bridge. The bridge field is the only state shared between the
 * two calls, so init must precede execute. The nested Descriptor sets the same parameters by key.
 */
package com.dorsadex.automl.search.custom.pipeline.python.task;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.dorsadex.automl.ml.bridge.python.pipeline.GenericPythonPipelineBridge;
import com.dorsadex.automl.ml.bridge.python.pipeline.PythonPipelineBridge;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.nio.file.Paths;
import java.util.Map;

/**
 * Generates data-cleansing features in a Python pipeline. It always uses the generic bridge,
 * because it has no entry-point parameter.
 */
public class PythonDataCleansingFeaturesPipelineGenerateTask extends BaseTask {
    /**
     * Each constant is both the key its field is bound to and the key the matching Descriptor
     * setter writes; the field_info key has the same value as in the training task.
     */
    public static final String PARAM_MODEL_NAME = "modelName";

    public static final String PARAM_FIELD_INFO = "field_info";

    public static final String PARAM_TRAINING_SET_DIR = "trainingSetDir";

    public static final String PARAM_WORKING_DIR = "workingDir";

    public static final String PARAM_RESOURCES_DIR = "resourcesDir";

    public static final String PARAM_INPUT_DIR = "inputDir";

    public static final String PARAM_OUTPUT_DIR = "outputDir";

    public static final String PARAM_PKG_RESOURCE = "pkgResource";

    public static final String PARAM_DEPS_RESOURCE = "depsResource";

    /**
     * Snake-case keys, forwarded to the bridge as pipeline parameters under these exact names.
     */
    public static final String PARAM_OUTPUT_FEATURES_ZIP_FILE = "output_features_zip_file";
    public static final String PARAM_OUTPUT_FEATURES_FILE = "output_features_file";

    @Parameter(PARAM_MODEL_NAME)
    private String modelName;

    @Parameter(PARAM_FIELD_INFO)
    private FieldInfo fieldInfo;

    @Parameter(PARAM_TRAINING_SET_DIR)
    private String trainingSetDir;

    @Parameter(PARAM_WORKING_DIR)
    private String workingDir;

    @Parameter(PARAM_RESOURCES_DIR)
    private String resourcesDir;

    @Parameter(PARAM_INPUT_DIR)
    private String inputDir;

    @Parameter(PARAM_OUTPUT_DIR)
    private String outputDir;

    @Parameter(PARAM_PKG_RESOURCE)
    private String pkgResource;

    @Parameter(PARAM_DEPS_RESOURCE)
    private String depsResource;

    @Parameter(PARAM_OUTPUT_FEATURES_ZIP_FILE)
    private String outputFeaturesZipFile;

    @Parameter(PARAM_OUTPUT_FEATURES_FILE)
    private String outputFeaturesFile;

    /**
     * Null until init assigns it; execute dereferences it without a check, so it must follow init.
     */
    protected PythonPipelineBridge bridge;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        // Runs before the builder chain so that any parameter binding done by the base class is in
        // place when the fields are read.
        super.init(params);

        // workingDir is required, because Paths.get rejects null. It serves as both the root and
        // the working directory.
        bridge = GenericPythonPipelineBridge.builder()
                .rootWorkingDir(Paths.get(workingDir))
                .trainingSetDir(trainingSetDir)

                .workingDir(workingDir)
                .resourcesDir(resourcesDir)
                .inputDir(inputDir)
                .outputDir(outputDir)

                .modelName(modelName)
                .pkgResources(Lists.newArrayList(pkgResource))
                .depsResources(Lists.newArrayList(depsResource))

                .param(PARAM_FIELD_INFO, fieldInfo)
                .param(PARAM_OUTPUT_FEATURES_ZIP_FILE, outputFeaturesZipFile)
                .param(PARAM_OUTPUT_FEATURES_FILE, outputFeaturesFile)

                .build();

        // Must run after the bridge field is assigned; it is a separate method so tests can
        // replace it.
        initializeBridge();
    }

    @VisibleForTesting
    void initializeBridge() {
        // Starts the bridge; the only close call is in execute, so a bridge started here stays
        // open until execute runs.
        bridge.init();
    }

    public void execute() {
        // Unlike training, generate receives no task parameters; they were all given to the
        // builder.
        try {
            // The builder in init set no test or evaluation directories, so only the training-set,
            // working, resources, input and output directories are configured for this call.
            bridge.generate();
        } finally {
            // An exception from close replaces any pending one from generate, since an exception
            // leaving a finally block discards the earlier one.
            try {
                bridge.close();
            } catch (SdkException e) {
                // Rethrown unchanged to avoid wrapping an SdkException in another.
                throw e;
            } catch (Exception e) {
                // Every other exception becomes an SdkException, so execute needs no throws
                // clause.
                throw new SdkException(e);
            }
        }
    }

    /**
     * Records this task's parameters under the constants above; each typed setter goes through
     * parameter, so a setter call and a direct write by key are interchangeable.
     */
    public static class Descriptor extends TaskDescriptor<PythonDataCleansingFeaturesPipelineGenerateTask> {

        public Descriptor() {
            super(PythonDataCleansingFeaturesPipelineGenerateTask.class);
        }

        /**
         * Covariant override so the setters return this Descriptor type.
         */
        @Override
        public Descriptor parameter(String name, Object value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor modelName(String modelName) {
            return parameter(PARAM_MODEL_NAME, modelName);
        }

        public Descriptor fieldInfo(FieldInfo fieldInfo) {
            return parameter(PARAM_FIELD_INFO, fieldInfo);
        }

        public Descriptor trainingSetDir(String trainingSetDir) {
            return parameter(PARAM_TRAINING_SET_DIR, trainingSetDir);
        }

        public Descriptor workingDir(String workingDir) {
            // Required: init passes it to Paths.get unconditionally, so leaving it unset makes
            // init throw before the bridge is built.
            return parameter(PARAM_WORKING_DIR, workingDir);
        }

        public Descriptor resourcesDir(String resourcesDir) {
            return parameter(PARAM_RESOURCES_DIR, resourcesDir);
        }

        public Descriptor inputDir(String inputDir) {
            return parameter(PARAM_INPUT_DIR, inputDir);
        }

        public Descriptor outputDir(String outptuDir) {
            return parameter(PARAM_OUTPUT_DIR, outptuDir);
        }

        public Descriptor pkgResource(String pkgResource) {
            // A single resource name, which init wraps into a one-element list for the bridge.
            return parameter(PARAM_PKG_RESOURCE, pkgResource);
        }

        public Descriptor depsResource(String depsResource) {
            return parameter(PARAM_DEPS_RESOURCE, depsResource);
        }

        public Descriptor outputFeaturesZipFile(String outputFeaturesZipFile) {
            // Forwarded as a named pipeline parameter rather than through a dedicated builder
            // setter, like the other snake-case key below.
            return parameter(PARAM_OUTPUT_FEATURES_ZIP_FILE, outputFeaturesZipFile);
        }

        public Descriptor outputFeaturesFile(String outputFeaturesFile) {
            return parameter(PARAM_OUTPUT_FEATURES_FILE, outputFeaturesFile);
        }
    }
}
