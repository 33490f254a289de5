/*
 * Sends a "fit" request that asks the Python side to train a pipeline, passing a set of path
 * strings and extra params. The builder gathers the training and test set paths, their metadata
 * paths, the evaluation metadata and results paths, the input, output and dependency data paths,
 * and a params map. The private constructor copies these into the command. initModelContext writes
 * each path, plus the inherited work path, under a fixed key and then adds the params. execute
 * sends the JSON-encoded configuration over ipc under the command uid. On success it returns an
 * empty Optional, and an "error" reply or any other failure is rethrown as an SdkException.
 */
package com.dorsadex.automl.ml.bridge.python.commands.pipeline;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.BaseConfiguration;
import com.dorsadex.automl.ml.bridge.python.commands.BasePythonCommand;
import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Issues pipeline training command for Python backend.
 *
 */
public class PythonPipelineFitCommand extends BasePythonCommand {

    /**
     * These constants are the names under which each value appears in the JSON configuration sent
     * to the Python side. Renaming one changes what that side receives.
     */
    private static final String PIPELINE_CONTEXT_WORK_PATH_KEY = "work_path";

    private static final String PIPELINE_CONTEXT_TRAINING_SET_PATH_KEY = "training_set_path";

    private static final String PIPELINE_CONTEXT_TEST_SET_PATH_KEY = "test_set_path";

    private static final String PIPELINE_CONTEXT_TRAINING_METADATA_PATH_KEY = "training_metadata_path";

    private static final String PIPELINE_CONTEXT_TEST_METADATA_PATH_KEY = "test_metadata_path";

    private static final String PIPELINE_CONTEXT_EVAL_METADATA_PATH_KEY = "eval_metadata_path";

    private static final String PIPELINE_CONTEXT_EVAL_RESULTS_PATH_KEY = "eval_results_path";

    private static final String PIPELINE_CONTEXT_INPUT_PATH_KEY = "input_path";

    private static final String PIPELINE_CONTEXT_OUTPUT_PATH_KEY = "output_path";

    private static final String PIPELINE_CONTEXT_DATA_PATH_KEY = "deps_data_path";

    private String trainingSetPath;

    private String testSetPath;

    private String trainingMetadataPath;

    private String testMetadataPath;

    private String evalMetadataPath;

    private String evalResultsPath;

    private String inputPath;

    private String outputPath;

    private String dataPath;

    /**
     * Extra settings are merged into the configuration after every fixed path key.
     */
    private Map<String, Object> params;

    private PythonPipelineFitCommand(Builder builder) {
        super(builder);
        this.trainingSetPath = builder.trainingSetPath;
        this.testSetPath = builder.testSetPath;
        this.trainingMetadataPath = builder.trainingMetadataPath;
        this.testMetadataPath = builder.testMetadataPath;
        this.evalMetadataPath = builder.evalMetadataPath;
        this.evalResultsPath = builder.evalResultsPath;
        this.inputPath = builder.inputPath;
        this.outputPath = builder.outputPath;
        this.dataPath = builder.dataPath;
        this.params = builder.params;
    }

    @Override
    public <R> Optional<R> execute() {
        try {
            final Message response = ipc.request(
                    new Message(
                            uid,
                            "fit",
                            CodecType.JSON,
                            jsonCodec.encode(getConfiguration())
                    )
            );
            // An "error" reply becomes an IllegalStateException whose text includes the reply
            // data. The catch below wraps it in an SdkException.
            Preconditions.checkState(
                    !response.getMessageType().equals("error"),
                    "Pipeline fit error occurred: %s",
                    response.getData()
            );
            // Fitting returns no payload here, so the caller receives an empty Optional of any
            // requested type.
            return Optional.empty();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    protected void initModelContext(BaseConfiguration configuration) {
        // work_path is taken from the inherited workPath field; this builder has no setter for it.
        configuration.setNotNullableValue(PIPELINE_CONTEXT_WORK_PATH_KEY, workPath);
        configuration.setNotNullableValue(PIPELINE_CONTEXT_TRAINING_SET_PATH_KEY, trainingSetPath);
        // Only the test set path and the test metadata path go through setValueIfNotNull. Every
        // other path in this method uses setNotNullableValue.
        configuration.setValueIfNotNull(PIPELINE_CONTEXT_TEST_SET_PATH_KEY, testSetPath);
        configuration.setNotNullableValue(PIPELINE_CONTEXT_TRAINING_METADATA_PATH_KEY, trainingMetadataPath);
        configuration.setValueIfNotNull(PIPELINE_CONTEXT_TEST_METADATA_PATH_KEY, testMetadataPath);
        configuration.setNotNullableValue(PIPELINE_CONTEXT_EVAL_METADATA_PATH_KEY, evalMetadataPath);
        configuration.setNotNullableValue(PIPELINE_CONTEXT_EVAL_RESULTS_PATH_KEY, evalResultsPath);
        configuration.setNotNullableValue(PIPELINE_CONTEXT_INPUT_PATH_KEY, inputPath);
        configuration.setNotNullableValue(PIPELINE_CONTEXT_OUTPUT_PATH_KEY, outputPath);
        configuration.setNotNullableValue(PIPELINE_CONTEXT_DATA_PATH_KEY, dataPath);
        // Params run last, so an entry keyed like "output_path" reaches the configuration after
        // the fixed value. A null params map would make forEach throw NullPointerException.
        params.forEach(configuration::setValue);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends BasePythonCommand.Builder<Builder, PythonPipelineFitCommand> {

        private String trainingSetPath;

        private String testSetPath;

        private String trainingMetadataPath;

        private String testMetadataPath;

        private String evalMetadataPath;

        private String evalResultsPath;

        private String inputPath;

        private String outputPath;

        private String dataPath;

        /**
         * This starts as an empty map so the forEach in initModelContext has something to iterate.
         * params() stores the caller's map by reference rather than copying it.
         */
        private Map<String, Object> params = new HashMap<>();

        /**
         * Each setter stores its value and returns the builder, so calls chain in any order. A
         * repeated call to the same setter replaces the earlier value.
         */
        public Builder trainingSetPath(String trainingSetPath) {
            this.trainingSetPath = trainingSetPath;
            return this;
        }

        public Builder testSetPath(String testSetPath) {
            this.testSetPath = testSetPath;
            return this;
        }

        public Builder trainingMetadataPath(String trainingMetadataPath) {
            this.trainingMetadataPath = trainingMetadataPath;
            return this;
        }

        public Builder testMetadataPath(String testMetadataPath) {
            this.testMetadataPath = testMetadataPath;
            return this;
        }

        public Builder evalMetadataPath(String evalMetadataPath) {
            this.evalMetadataPath = evalMetadataPath;
            return this;
        }

        public Builder evalResultsPath(String evalResultsPath) {
            this.evalResultsPath = evalResultsPath;
            return this;
        }

        public Builder dataPath(String dataPath) {
            this.dataPath = dataPath;
            return this;
        }

        public Builder inputPath(String inputPath) {
            this.inputPath = inputPath;
            return this;
        }

        public Builder outputPath(String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        public Builder params(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        @Override
        public PythonPipelineFitCommand build() {
            // build() does no checks of its own. Any path left unset stays null until
            // initModelContext hands it to the configuration setters.
            return new PythonPipelineFitCommand(this);
        }

    }

}
