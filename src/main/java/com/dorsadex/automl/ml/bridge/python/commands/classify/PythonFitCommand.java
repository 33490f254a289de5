/*
 * Sends a "fit" request over the process IPC channel with a JSON-encoded configuration that tells
 * the Python side where to load a training set and where and how to serialize the fitted model.
 * The builder collects the paths, format and model parameters, and the private constructor copies
 * them. The two overridden hooks write them into the configuration: initContext adds the load and
 * serialize entries under colon-separated keys, and initModelInitParams copies each model
 * parameter under its own key. On success execute returns an empty Optional, and an "error" reply
 * or any exception surfaces as SdkException.
 */
package com.dorsadex.automl.ml.bridge.python.commands.classify;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.BaseConfiguration;
import com.dorsadex.automl.ml.bridge.python.commands.BasePythonCommand;
import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.dataset.DatasetFormatType;

import java.util.Map;
import java.util.Optional;

public class PythonFitCommand extends BasePythonCommand {

    public static class Builder extends BasePythonCommand.Builder<Builder, PythonFitCommand> {

        /**
         * Used when modelSerializeFormat is never called; the init-predict builder has the same
         * default, so both commands agree on the format unless one of them overrides it.
         */
        private static final String DEFAULT_MODEL_SERIALIZE_FORMAT = "joblib";

        private String trainingSetPath;
        /**
         * Defaults to zero-based SVM, which makes initContext send load:zero_based as true.
         */
        private DatasetFormatType trainingSetFormat = DatasetFormatType.SVM_ZERO_BASED;
        private String modelSerializePath;
        private String modelSerializeFormat = DEFAULT_MODEL_SERIALIZE_FORMAT;
        /**
         * Stays null unless set, and initModelInitParams then adds no parameters.
         */
        private Map<String, Object> modelParameters;

        public Builder trainingSetPath(String trainingSetPath) {
            this.trainingSetPath = trainingSetPath;
            return this;
        }

        public Builder trainingSetFormat(DatasetFormatType trainingSetFormat) {
            this.trainingSetFormat = trainingSetFormat;
            return this;
        }

        public Builder modelSerializePath(String modelSerializePath) {
            this.modelSerializePath = modelSerializePath;
            return this;
        }

        public Builder modelSerializeFormat(String modelSerializeFormat) {
            this.modelSerializeFormat = modelSerializeFormat;
            return this;
        }

        public Builder modelParameters(Map<String, Object> modelParameters) {
            this.modelParameters = modelParameters;
            return this;
        }

        @Override
        public PythonFitCommand build() {
            return new PythonFitCommand(this);
        }
    }

    /**
     * Sent as load:data_format whatever trainingSetFormat holds; the format only decides the
     * zero_based flag.
     */
    private static final String DEFAULT_DATASET_FORMAT = "svm";

    private static final String CONTEXT_LOAD_PATH_KEY = "load:path";
    private static final String CONTEXT_LOAD_FORMAT_KEY = "load:data_format";
    private static final String CONTEXT_LOAD_ZERO_BASED_KEY = "load:zero_based";
    private static final String CONTEXT_SERIALIZE_PATH_KEY = "serialize:path";
    private static final String CONTEXT_SERIALIZE_FORMAT_KEY = "serialize:format";

    private String trainingSetPath;
    private DatasetFormatType trainingSetFormat;
    private String modelSerializePath;
    private String modelSerializeFormat;
    private Map<String, Object> modelParameters;

    private PythonFitCommand(Builder builder) {
        super(builder);
        this.trainingSetPath = builder.trainingSetPath;
        this.trainingSetFormat = builder.trainingSetFormat;
        this.modelSerializePath = builder.modelSerializePath;
        this.modelSerializeFormat = builder.modelSerializeFormat;
        this.modelParameters = builder.modelParameters;
    }

    @Override
    public <R> Optional<R> execute() {
        try {
            Message message = ipc.request(new Message(this.uid, "fit", CodecType.JSON, jsonCodec.encode(getConfiguration())));
            // checkState throws IllegalStateException with the reply data in its text, and the
            // catch below wraps it into SdkException, just as it wraps IPC or encoding failures.
            Preconditions.checkState(!message.getMessageType().equals("error"),
                    "Classify fit error occurred: %s", message.getData());
            return Optional.empty();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    protected void initModelInitParams(BaseConfiguration configuration) {
        if (modelParameters != null) {
            // Each entry becomes one configuration value keyed by the parameter name, so {"C":
            // 1.0} sets key "C" to 1.0.
            modelParameters.forEach(configuration::setValue);
        }
    }

    @Override
    protected void initContext(BaseConfiguration configuration) {
        configuration.setValue(CONTEXT_LOAD_PATH_KEY, this.trainingSetPath);
        configuration.setValue(CONTEXT_LOAD_FORMAT_KEY, DEFAULT_DATASET_FORMAT);
        // True only for SVM_ZERO_BASED; any other DatasetFormatType, or null, yields false.
        configuration.setValue(CONTEXT_LOAD_ZERO_BASED_KEY, (trainingSetFormat == DatasetFormatType.SVM_ZERO_BASED));
        configuration.setValue(CONTEXT_SERIALIZE_PATH_KEY, this.modelSerializePath);
        configuration.setValue(CONTEXT_SERIALIZE_FORMAT_KEY, this.modelSerializeFormat);
    }

    public static Builder builder() {
        return new Builder();
    }
}
