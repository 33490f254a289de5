/*
 * Builds a Python pipeline bridge from the task's parameter fields and runs a training fit through
 * it. init picks one of two bridge builders by whether an entry point is set, passes every
 * directory, resource and feature-importance setting to it, then starts the bridge. execute hands
 * the task parameters to fit and then closes the bridge. The bridge field is the state shared
 * between the two calls, so init must run before execute. The nested Descriptor assembles the same
 * parameters with chained setters whose keys are the constants that bind the fields.
 */
package com.dorsadex.automl.search.custom.pipeline.python.task;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.dorsadex.automl.ml.bridge.python.pipeline.EntryPointPythonPipelineBridge;
import com.dorsadex.automl.ml.bridge.python.pipeline.GenericPythonPipelineBridge;
import com.dorsadex.automl.ml.bridge.python.pipeline.PythonPipelineBridge;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.nio.file.Paths;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Runs training in a Python pipeline through a bridge that is built and started in init and closed
 * after fit.
 */
public class PythonCustomPipelineTrainTask extends BaseTask {
    public static final String PARAM_MODEL_NAME = "modelName";

    public static final String PARAM_ENTRY_POINT = "entryPoint";

    /**
     * Snake-case key: the same name is also forwarded to the bridge as a pipeline parameter.
     */
    public static final String PARAM_FIELD_INFO = "field_info";

    public static final String PARAM_TRAINING_SET_DIR = "trainingSetDir";

    public static final String PARAM_TRAINING_METADATA_DIR = "trainingMetadataDir";

    public static final String PARAM_TEST_SET_DIR = "testSetDir";

    public static final String PARAM_TEST_METADATA_DIR = "testMetadataDir";

    public static final String PARAM_WORKING_DIR = "workingDir";

    public static final String PARAM_RESOURCES_DIR = "resourcesDir";

    public static final String PARAM_EVAL_METADATA_DIR = "evalMetadataDir";

    public static final String PARAM_EVAL_RESULTS_DIR = "evalResultsDir";

    public static final String PARAM_INPUT_DIR = "inputDir";

    public static final String PARAM_OUTPUT_DIR = "outputDir";

    public static final String PARAM_PKG_RESOURCE = "pkgResource";

    public static final String PARAM_DEPS_RESOURCE = "depsResource";

    /**
     * Kept private, but still set through the Descriptor setters; the two snake-case keys are
     * forwarded to the bridge under these exact names.
     */
    private static final String PARAM_ENABLE_FEATURE_IMPORTANCE = "enable_feature_importance_explanation";
    private static final String PARAM_FEATURE_IMPORTANCE_COUNT = "feature_importance_count";
    /**
     * These camel-case keys, unlike the two above, go to dedicated builder setters rather than
     * being forwarded as named pipeline parameters.
     */
    private static final String PARAM_HEURISTICS_FEATURE_IMPORTANCE_DIR = "heuristicsFeatureImportanceDir";
    private static final String PARAM_WEIGHTED_MODEL_FEATURE_IMPORTANCE_DIR = "weightedModelFeatureImportanceDir";

    /**
     * All fields below are read only inside init, in the builder chain that follows super.init.
     */
    @Parameter(PARAM_MODEL_NAME)
    private String modelName;

    @Parameter(PARAM_ENTRY_POINT)
    private String entryPoint;

    @Parameter(PARAM_FIELD_INFO)
    private FieldInfo fieldInfo;

    @Parameter(PARAM_TRAINING_SET_DIR)
    private String trainingSetDir;

    @Parameter(PARAM_TRAINING_METADATA_DIR)
    private String trainingMetadataDir;

    @Parameter(PARAM_TEST_SET_DIR)
    private String testSetDir;

    @Parameter(PARAM_TEST_METADATA_DIR)
    private String testMetadataDir;

    @Parameter(PARAM_WORKING_DIR)
    private String workingDir;

    @Parameter(PARAM_RESOURCES_DIR)
    private String resourcesDir;

    @Parameter(PARAM_EVAL_METADATA_DIR)
    private String evalMetadataDir;

    @Parameter(PARAM_EVAL_RESULTS_DIR)
    private String evalResultsDir;

    @Parameter(PARAM_INPUT_DIR)
    private String inputDir;

    @Parameter(PARAM_OUTPUT_DIR)
    private String outputDir;

    @Parameter(PARAM_PKG_RESOURCE)
    private String pkgResource;

    @Parameter(PARAM_DEPS_RESOURCE)
    private String depsResource;

    /**
     * A primitive, so it reads false when no value is injected.
     */
    @Parameter(PARAM_ENABLE_FEATURE_IMPORTANCE)
    private boolean enableFeatureImportance;

    /**
     * May be null; it is forwarded to the bridge unchanged.
     */
    @Parameter(PARAM_FEATURE_IMPORTANCE_COUNT)
    private Integer featureImportanceCount;

    @Parameter(PARAM_HEURISTICS_FEATURE_IMPORTANCE_DIR)
    private String heuristicsFeatureImportanceDir;

    @Parameter(PARAM_WEIGHTED_MODEL_FEATURE_IMPORTANCE_DIR)
    private String weightedModelFeatureImportanceDir;

    /**
     * Null until init assigns it; execute dereferences it without a check, so calling execute
     * before init fails with a NullPointerException.
     */
    protected PythonPipelineBridge bridge;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        // Called first so that any parameter binding done by the base class is in place before the
        // fields below are read.
        super.init(params);

        // A non-empty entry point selects the entry-point bridge; null or "" selects the generic
        // bridge.
        if (!StringUtils.isEmpty(entryPoint)) {
            // The entry-point builder receives no root working directory, so this branch never
            // passes workingDir through Paths.get and forwards it as is. Each single resource
            // string is wrapped into a one-element list, because the builder takes lists.
            bridge = EntryPointPythonPipelineBridge.builder()
                    .entryPoint(entryPoint)

                    .evalMetadataDir(evalMetadataDir)
                    .evalResultsDir(evalResultsDir)

                    .trainingSetDir(trainingSetDir)
                    .trainingMetadataDir(trainingMetadataDir)

                    .testSetDir(testSetDir)
                    .testMetadataDir(testMetadataDir)

                    .workingDir(workingDir)
                    .resourcesDir(resourcesDir)
                    .inputDir(inputDir)
                    .outputDir(outputDir)

                    .modelName(modelName)
                    .pkgResources(Lists.newArrayList(pkgResource))
                    .depsResources(Lists.newArrayList(depsResource))

                    .heuristicsFeatureImportanceDir(heuristicsFeatureImportanceDir)
                    .weightedModelFeatureImportanceDir(weightedModelFeatureImportanceDir)

                    .param(PARAM_FIELD_INFO, fieldInfo)
                    .param(PARAM_ENABLE_FEATURE_IMPORTANCE, enableFeatureImportance)
                    .param(PARAM_FEATURE_IMPORTANCE_COUNT, featureImportanceCount)

                    .build();
        } else {
            // The generic bridge needs workingDir, which Paths.get rejects when null. The same
            // value is used as both the root and the working directory.
            bridge = GenericPythonPipelineBridge.builder()
                    .rootWorkingDir(Paths.get(workingDir))

                    .evalMetadataDir(evalMetadataDir)
                    .evalResultsDir(evalResultsDir)

                    .trainingSetDir(trainingSetDir)
                    .trainingMetadataDir(trainingMetadataDir)

                    .testSetDir(testSetDir)
                    .testMetadataDir(testMetadataDir)

                    .workingDir(workingDir)
                    .resourcesDir(resourcesDir)
                    .inputDir(inputDir)
                    .outputDir(outputDir)

                    .modelName(modelName)
                    .pkgResources(Lists.newArrayList(pkgResource))
                    .depsResources(Lists.newArrayList(depsResource))

                    .heuristicsFeatureImportanceDir(heuristicsFeatureImportanceDir)
                    .weightedModelFeatureImportanceDir(weightedModelFeatureImportanceDir)

                    .param(PARAM_FIELD_INFO, fieldInfo)
                    .param(PARAM_ENABLE_FEATURE_IMPORTANCE, enableFeatureImportance)
                    .param(PARAM_FEATURE_IMPORTANCE_COUNT, featureImportanceCount)

                    .build();
        }

        // Must run after the bridge field is assigned above; it is kept as a separate method so
        // tests can replace it.
        initializeBridge();
    }

    @VisibleForTesting
    void initializeBridge() {
        // Starts the bridge built in init; the only close call is in execute, so a bridge started
        // here stays open until execute runs.
        bridge.init();
    }

    public void execute() {
        // The whole task parameter map is handed to fit. Close runs whether or not fit succeeds.
        try {
            bridge.fit(params);
        } finally {
            // If fit throws and close also throws, the exception from close propagates and the one
            // from fit is lost, because an exception leaving a finally block replaces the pending
            // one.
            try {
                bridge.close();
            } catch (SdkException e) {
                // An SdkException is rethrown unchanged so it is not wrapped a second time.
                throw e;
            } catch (Exception e) {
                // Any other exception from close is wrapped in an SdkException, which lets execute
                // compile without a throws clause.
                throw new SdkException(e);
            }
        }
    }

    /**
     * Collects parameters for this task under the same keys the fields above are bound to; every
     * typed setter forwards to parameter, so a value set through a setter and one set directly by
     * key land in the same place.
     */
    public static class Descriptor extends TaskDescriptor<PythonCustomPipelineTrainTask> {

        public Descriptor() {
            super(PythonCustomPipelineTrainTask.class);
        }

        /**
         * Covariant override, so the typed setters below can chain without casts.
         */
        @Override
        public Descriptor parameter(String name, Object value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor modelName(String modelName) {
            return parameter(PARAM_MODEL_NAME, modelName);
        }

        public Descriptor entryPoint(String entryPoint) {
            // Leaving this unset, null or empty makes init build the generic bridge, which then
            // requires workingDir to be set.
            return parameter(PARAM_ENTRY_POINT, entryPoint);
        }

        public Descriptor fieldInfo(FieldInfo fieldInfo) {
            return parameter(PARAM_FIELD_INFO, fieldInfo);
        }

        public Descriptor trainingSetDir(String trainingSetDir) {
            return parameter(PARAM_TRAINING_SET_DIR, trainingSetDir);
        }

        public Descriptor trainingMetadataDir(String trainingMetadataDir) {
            return parameter(PARAM_TRAINING_METADATA_DIR, trainingMetadataDir);
        }

        public Descriptor testSetDir(String testSetDir) {
            return parameter(PARAM_TEST_SET_DIR, testSetDir);
        }

        public Descriptor testMetadataDir(String testMetadataDir) {
            return parameter(PARAM_TEST_METADATA_DIR, testMetadataDir);
        }

        public Descriptor workingDir(String workingDir) {
            // Required when no entry point is given, since the generic branch passes it to
            // Paths.get; with an entry point it is only forwarded as the working directory.
            return parameter(PARAM_WORKING_DIR, workingDir);
        }

        public Descriptor resourcesDir(String resourcesDir) {
            return parameter(PARAM_RESOURCES_DIR, resourcesDir);
        }

        public Descriptor evalMetadataDir(String evalMetadataDir) {
            return parameter(PARAM_EVAL_METADATA_DIR, evalMetadataDir);
        }

        public Descriptor evalResultsDir(String evalResultsDir) {
            return parameter(PARAM_EVAL_RESULTS_DIR, evalResultsDir);
        }

        public Descriptor inputDir(String inputDir) {
            return parameter(PARAM_INPUT_DIR, inputDir);
        }

        public Descriptor outputDir(String outptuDir) {
            return parameter(PARAM_OUTPUT_DIR, outptuDir);
        }

        public Descriptor pkgResource(String pkgResource) {
            // Takes one resource name only; init wraps it in a one-element list for the bridge, so
            // several packages cannot be given through this setter.
            return parameter(PARAM_PKG_RESOURCE, pkgResource);
        }

        public Descriptor depsResource(String depsResource) {
            return parameter(PARAM_DEPS_RESOURCE, depsResource);
        }

        public Descriptor enableFeatureImportance(boolean enableFeatureImportance) {
            // Unless this is called with true, the primitive field stays false and the bridge
            // receives false for this parameter.
            return parameter(PARAM_ENABLE_FEATURE_IMPORTANCE, enableFeatureImportance);
        }

        public Descriptor featureImportanceCount(Integer featureImportanceCount) {
            return parameter(PARAM_FEATURE_IMPORTANCE_COUNT, featureImportanceCount);
        }

        public Descriptor heuristicsFeatureImportanceDir(String heuristicsFeatureImportanceDir) {
            // Unlike the feature-importance flag and count, this directory goes to a dedicated
            // builder setter in both branches.
            return parameter(PARAM_HEURISTICS_FEATURE_IMPORTANCE_DIR, heuristicsFeatureImportanceDir);
        }

        public Descriptor weightedModelFeatureImportanceDir(String weightedModelFeatureImportanceDir) {
            return parameter(PARAM_WEIGHTED_MODEL_FEATURE_IMPORTANCE_DIR, weightedModelFeatureImportanceDir);
        }
    }
}
