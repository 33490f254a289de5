/*
 * Sends one "generate" request over the inherited IPC channel, carrying file paths and extra
 * parameters for building a pipeline. The nested builder collects a training-set path, input,
 * output and dependency-data paths plus a parameter map, and build() hands them to the private
 * constructor. initModelContext writes these values under fixed keys into a configuration, and
 * execute() JSON-encodes getConfiguration() into the request and turns an "error" reply into an
 * exception.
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

public class PythonPipelineGenerateCommand extends BasePythonCommand {
    private static final String PIPELINE_CONTEXT_WORK_PATH_KEY         = "work_path";
    private static final String PIPELINE_CONTEXT_TRAINING_SET_PATH_KEY = "training_set_path";
    private static final String PIPELINE_CONTEXT_INPUT_PATH_KEY        = "input_path";
    private static final String PIPELINE_CONTEXT_OUTPUT_PATH_KEY       = "output_path";
    /**
     * The dependency data path is sent under "deps_data_path", not a key matching the field name.
     */
    private static final String PIPELINE_CONTEXT_DATA_PATH_KEY       = "deps_data_path";

    private final String trainingSetPath;
    private final String inputPath;
    private final String outputPath;
    private final String dataPath;
    /**
     * Held by reference from the builder, so later changes the caller makes to the passed map show
     * up here.
     */
    private final Map<String, Object> params;

    private PythonPipelineGenerateCommand(final PythonPipelineGenerateCommand.Builder builder) {
        super(builder);
        this.trainingSetPath = builder.trainingSetPath;
        this.inputPath = builder.inputPath;
        this.outputPath = builder.outputPath;
        this.dataPath = builder.dataPath;
        this.params = builder.params;
    }

    @Override
    public <R> Optional<R> execute() {
        try {
            // The reply is awaited synchronously; its payload is only read when reporting an
            // error.
            Message message = ipc.request(new Message(uid,
                    "generate", CodecType.JSON,
                    jsonCodec.encode(getConfiguration())));

            // An "error" reply raises IllegalStateException with the reply data in the message,
            // which the catch below wraps like any other failure.
            Preconditions.checkState(!message.getMessageType().equals("error"),
                    "Pipeline generate error occurred: %s", message.getData());

            // A successful reply yields no value, so callers get an empty Optional for any R.
            return Optional.empty();
        } catch (Exception e) {
            // Every failure, including encoding, IPC and error replies, surfaces as SdkException
            // with the cause kept.
            throw new SdkException(e);
        }
    }

    @Override
    protected void initModelContext(final BaseConfiguration context) {
        // workPath is not set by this builder; it comes from the inherited state.
        context.setNotNullableValue(PIPELINE_CONTEXT_WORK_PATH_KEY, workPath);
        context.setNotNullableValue(PIPELINE_CONTEXT_TRAINING_SET_PATH_KEY, trainingSetPath);
        context.setNotNullableValue(PIPELINE_CONTEXT_INPUT_PATH_KEY, inputPath);
        context.setNotNullableValue(PIPELINE_CONTEXT_OUTPUT_PATH_KEY, outputPath);
        context.setNotNullableValue(PIPELINE_CONTEXT_DATA_PATH_KEY, dataPath);
        // Parameters are written after the fixed keys and through setValue, so null values are
        // passed on rather than rejected.
        params.forEach(context::setValue);
    }

    public static PythonPipelineGenerateCommand.Builder builder() {
        return new PythonPipelineGenerateCommand.Builder();
    }

    public static class Builder extends BasePythonCommand.Builder<PythonPipelineGenerateCommand.Builder, PythonPipelineGenerateCommand> {
        private String trainingSetPath;
        private String inputPath;
        private String outputPath;
        private String dataPath;
        /**
         * Starts empty so initModelContext can iterate it when params() is never called; passing
         * null to params() makes that iteration throw.
         */
        private Map<String, Object> params = new HashMap<>();

        public PythonPipelineGenerateCommand.Builder trainingSetPath(final String trainingSetPath) {
            this.trainingSetPath = trainingSetPath;
            return this;
        }

        public PythonPipelineGenerateCommand.Builder dataPath(final String dataPath) {
            this.dataPath = dataPath;
            return this;
        }

        public PythonPipelineGenerateCommand.Builder inputPath(final String inputPath) {
            this.inputPath = inputPath;
            return this;
        }

        public PythonPipelineGenerateCommand.Builder outputPath(final String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        public PythonPipelineGenerateCommand.Builder params(final Map<String, Object> params) {
            this.params = params;
            return this;
        }

        @Override
        public PythonPipelineGenerateCommand build() {
            return new PythonPipelineGenerateCommand(this);
        }
    }
}
