/*
 * Sends the "init_predict" request for a pipeline model to the Python side. The builder supplies a
 * model path, a dependency data path and params. initModelContext writes these and the inherited
 * work path into the configuration. execute then JSON-encodes it and sends it over ipc under the
 * command uid. On success the call returns an empty Optional, while an "error" reply or any
 * exception becomes an SdkException.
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
 * Issues pipeline client initialization command for Python backend.
 *
 */
public class PythonPipelineInitPredictCommand extends BasePythonCommand {

    private static final String MODEL_CONTEXT_MODEL_PATH_KEY = "model_path";

    private static final String MODEL_CONTEXT_DATA_PATH_KEY = "deps_data_path";

    private String modelPath;

    private String dataPath;

    private Map<String, Object> params;

    private PythonPipelineInitPredictCommand(Builder builder) {
        super(builder);
        this.modelPath = builder.modelPath;
        this.dataPath = builder.dataPath;
        this.params = builder.params;
    }

    @Override
    public <R> Optional<R> execute() {
        try {
            final Message response = ipc.request(
                    new Message(
                            uid,
                            "init_predict",
                            CodecType.JSON,
                            jsonCodec.encode(getConfiguration())
                    )
            );
            // checkState turns an "error" reply into an IllegalStateException that carries the
            // reply data. The catch below rethrows it as an SdkException.
            Preconditions.checkState(
                    !response.getMessageType().equals("error"),
                    "Pipeline init predict error occurred: %s",
                    response.getData()
            );
            // The reply is used only for the error check and carries nothing back to the caller.
            return Optional.empty();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    protected void initModelContext(BaseConfiguration configuration) {
        // The work path comes from the inherited workPath field, not from this builder.
        configuration.setNotNullableValue("work_path", workPath);
        configuration.setNotNullableValue(MODEL_CONTEXT_MODEL_PATH_KEY, modelPath);
        configuration.setNotNullableValue(MODEL_CONTEXT_DATA_PATH_KEY, dataPath);
        // Params are added after the fixed keys, so a params entry named "model_path" reaches the
        // configuration after the builder's value. A null map would make forEach throw
        // NullPointerException.
        params.forEach(configuration::setValue);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends BasePythonCommand.Builder<Builder, PythonPipelineInitPredictCommand> {

        private String modelPath;

        private String dataPath;

        /**
         * This starts as an empty map so commands built without params() still have a map to
         * iterate. params() keeps the caller's map itself, not a copy.
         */
        private Map<String, Object> params = new HashMap<>();

        public Builder modelPath(String modelPath) {
            this.modelPath = modelPath;
            return this;
        }

        public Builder dataPath(String dataPath) {
            this.dataPath = dataPath;
            return this;
        }

        public Builder params(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        @Override
        public PythonPipelineInitPredictCommand build() {
            return new PythonPipelineInitPredictCommand(this);
        }
    }

}
