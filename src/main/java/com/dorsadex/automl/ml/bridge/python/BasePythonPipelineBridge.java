/*
 * Adds model pipeline commands to the python bridge. fit, generate and predict each build a
 * command holding the shared ipc, uid, model name, directories and params, and execute it on the
 * running process. Each needs init to have completed, and init refuses to run while the bridge is
 * already initialized. predict sends a one-time init-predict command before the first prediction,
 * then one predict command per document. The server.json written at init also carries the server
 * type "pipeline".
 */
package com.dorsadex.automl.ml.bridge.python;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.commands.pipeline.PythonPipelineFitCommand;
import com.dorsadex.automl.ml.bridge.python.commands.pipeline.PythonPipelineGenerateCommand;
import com.dorsadex.automl.ml.bridge.python.commands.pipeline.PythonPipelineInitPredictCommand;
import com.dorsadex.automl.ml.bridge.python.commands.pipeline.PythonPipelinePredictCommand;
import com.dorsadex.automl.ml.bridge.python.pipeline.PythonPipelineBridge;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public abstract class BasePythonPipelineBridge extends BasePythonBridge implements PythonPipelineBridge {

    /**
     * Joined onto the extracted-deps directory: deps.extracted/deps/data is the dataPath sent to
     * fit, generate and init-predict.
     */
    protected static final String DEPENDENCIES_DIR = "deps";
    protected static final String DEPENDENCIES_DATA_DIR = "data";

    protected static final String ERR_NOT_INITIALIZED = "Pipeline is not initialized.";
    protected static final String ERR_ALREADY_INITIALIZED = "Pipeline is already initialized.";
    protected static final String ERR_NULL_ARGUMENT = "Document must not be null.";

    /**
     * Keys under which the builder's helper setters store paths in params for the python side.
     */
    protected static final String RESOURCES_PATH_PARAM = "resources_path";
    protected static final String HEURISTICS_FEATURE_IMPORTANCE_PATH_PARAM = "heuristics_feature_importance_path";
    protected static final String WEIGHTED_MODEL_FEATURE_IMPORTANCE_PATH_PARAM = "weighted_model_feature_importance_path";

    private String trainingMetadataDir;
    private String testMetadataDir;
    private String evalMetadataDir;
    private String evalResultsDir;
    protected String trainingSetDir;
    protected String testSetDir;
    protected String workingDir;
    protected String inputDir;
    protected String outputDir;

    /**
     * This is the builder's own map, not a copy, so entries added later through fit(Map) also show
     * up in that builder and in any bridge built from it.
     */
    protected Map<String, Object> params;

    /**
     * Set after the first init-predict call and never reset in this class, not even by close.
     */
    private boolean readyToPredict;

    /**
     * Extends the base builder with the same self-typed B. param puts into a HashMap, so a
     * repeated key keeps only its last value.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder, T extends BasePythonBridge> extends BasePythonBridge.Builder<B, T> {
        private String trainingMetadataDir;
        private String testMetadataDir;
        private String evalMetadataDir;
        private String evalResultsDir;
        private String trainingSetDir;
        private String testSetDir;
        private String workingDir;
        private String inputDir;
        private String outputDir;
        private Map<String, Object> params = new HashMap<>();

        public B trainingMetadataDir(String trainingMetadataDir) {
            this.trainingMetadataDir = trainingMetadataDir;
            return (B) this;
        }
        public B testMetadataDir(String testMetadataDir) {
            this.testMetadataDir = testMetadataDir;
            return (B) this;
        }
        public B evalMetadataDir(String evalMetadataDir) {
            this.evalMetadataDir = evalMetadataDir;
            return (B) this;
        }
        public B evalResultsDir(String evalResultsDir) {
            this.evalResultsDir = evalResultsDir;
            return (B) this;
        }
        public B trainingSetDir(String trainingSetDir) {
            this.trainingSetDir = trainingSetDir;
            return (B) this;
        }
        public B testSetDir(String testSetDir) {
            this.testSetDir = testSetDir;
            return (B) this;
        }
        public B workingDir(String workingDir) {
            this.workingDir = workingDir;
            return (B) this;
        }
        public B inputDir(String inputDir) {
            this.inputDir = inputDir;
            return (B) this;
        }
        public B outputDir(String outputDir) {
            this.outputDir = outputDir;
            return (B) this;
        }
        public B param(String key, Object value) {
            this.params.put(key, value);
            return (B) this;
        }

        /**
         * The model's resources directory, sent to the python pipeline as the resources_path param.
         */
        public B resourcesDir(String resourcesDir) {
            return param(RESOURCES_PATH_PARAM, resourcesDir);
        }

        /**
         * Stored under heuristics_feature_importance_path and sent with every command as part of
         * params.
         */
        public B heuristicsFeatureImportanceDir(String heuristicsFeatureImportanceDir) {
            return param(HEURISTICS_FEATURE_IMPORTANCE_PATH_PARAM, heuristicsFeatureImportanceDir);
        }

        /**
         * Stored under weighted_model_feature_importance_path in the same params map.
         */
        public B weightedModelFeatureImportanceDir(String weightedModelFeatureImportanceDir) {
            return param(WEIGHTED_MODEL_FEATURE_IMPORTANCE_PATH_PARAM, weightedModelFeatureImportanceDir);
        }
    }

    protected BasePythonPipelineBridge(Builder builder) {
        super(builder);
        this.trainingMetadataDir = builder.trainingMetadataDir;
        this.testMetadataDir = builder.testMetadataDir;
        this.evalMetadataDir = builder.evalMetadataDir;
        this.evalResultsDir = builder.evalResultsDir;
        this.trainingSetDir = builder.trainingSetDir;
        this.testSetDir = builder.testSetDir;
        this.workingDir = builder.workingDir;
        this.inputDir = builder.inputDir;
        this.outputDir = builder.outputDir;
        this.params = builder.params;
    }

    @Override
    public void init() {
        // The base init has no such guard; this turns a second init into an IllegalStateException.
        Preconditions.checkState(!isInitialized(), ERR_ALREADY_INITIALIZED);

        super.init();
    }

    @Override
    public void fit() {
        // Fit is the only command given the evaluation and metadata paths. workingDir here is the
        // python working directory, not the builder's workingDir.
        Preconditions.checkState(isInitialized(), ERR_NOT_INITIALIZED);

        PythonPipelineFitCommand.builder()
                .ipc(this.ipc)
                .uid(this.uid)
                .modelName(this.modelName)
                .evalMetadataPath(this.evalMetadataDir)
                .evalResultsPath(this.evalResultsDir)
                .dataPath(this.pythonExtractedDependenciesDir.resolve(Paths.get(DEPENDENCIES_DIR, DEPENDENCIES_DATA_DIR)).toString())
                .inputPath(this.inputDir)
                .outputPath(this.outputDir)
                .trainingSetPath(this.trainingSetDir)
                .testSetPath(this.testSetDir)
                .trainingMetadataPath(this.trainingMetadataDir)
                .testMetadataPath(this.testMetadataDir)
                .workingDir(this.pythonWorkingDir.toString())
                .params(this.params)
                .build()
                .execute();
    }

    /**
     * Fits with the given params added to the bridge's own (a given param replaces one of the
     * same name).
     */
    @Override
    public void fit(Map<String, Object> params) {
        // The merge is permanent, so later generate and predict calls also send the merged params.
        this.params.putAll(params);
        fit();
    }

    @Override
    public void generate() {
        // Sends only the training set among the data sets, with no test set, metadata or
        // evaluation paths.
        Preconditions.checkState(isInitialized(), ERR_NOT_INITIALIZED);

        PythonPipelineGenerateCommand.builder()
                .ipc(this.ipc)
                .uid(this.uid)
                .modelName(this.modelName)
                .dataPath(this.pythonExtractedDependenciesDir.resolve(Paths.get(DEPENDENCIES_DIR, DEPENDENCIES_DATA_DIR)).toString())
                .inputPath(this.inputDir)
                .outputPath(this.outputDir)
                .trainingSetPath(this.trainingSetDir)
                .workingDir(this.pythonWorkingDir.toString())
                .params(this.params)
                .build()
                .execute();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<T> predict(Document document) {
        // A null document fails with IllegalArgumentException before the state check.
        Preconditions.checkArgument(document != null, ERR_NULL_ARGUMENT);
        Preconditions.checkState(isInitialized(), ERR_NOT_INITIALIZED);

        // Only the first prediction pays for this setup; it passes the builder's workingDir as the
        // model path.
        if (!readyToPredict) {
            PythonPipelineInitPredictCommand.builder()
                    .ipc(this.ipc)
                    .uid(this.uid)
                    .modelName(this.modelName)
                    .workingDir(this.pythonWorkingDir.toString())
                    .modelPath(this.workingDir)
                    .dataPath(this.pythonExtractedDependenciesDir.resolve(Paths.get(DEPENDENCIES_DIR, DEPENDENCIES_DATA_DIR)).toString())
                    .params(this.params)
                    .build()
                    .execute();

            readyToPredict = true;
        }

        // One request per document; the document goes to the python side together with the full
        // params.
        Optional<Map<String, Object>> output = PythonPipelinePredictCommand.builder()
                .ipc(this.ipc)
                .uid(this.uid)
                .modelName(this.modelName)
                .document(document)
                .params(this.params)
                .build()
                .execute();

        // An empty reply becomes an SdkException naming the uid, so a value that is returned is
        // always present.
        if (!output.isPresent()) {
            throw new SdkException(String.format("Empty response from python predict pipeline: %s", this.uid));
        }
        
        // The cast is unchecked, so a T other than a map type fails only later, where the caller
        // uses the value.
        return (Optional<T>) output;
    }

    @Override
    protected PythonBridgeConfiguration getBridgeConfiguration() {
        PythonBridgeConfiguration configuration = super.getBridgeConfiguration();
        // Set after the base settings, on the same configuration object that initIpc writes to
        // server.json.
        configuration.setServerType("pipeline");

        return configuration;
    }
}
