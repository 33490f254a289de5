/*
 * Sends the "init_process" request for image processing to the Python side. A builder collects a
 * model path, a dependency data path and a free-form params map. initModelContext writes these,
 * along with the inherited work path, into the configuration. execute then JSON-encodes that
 * configuration and sends it over the inherited ipc channel under the command's uid. On success
 * the call returns nothing, while an "error" reply or any exception during the exchange ends as an
 * SdkException.
 */
package com.dorsadex.automl.ml.bridge.python.commands.image;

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
 * Issues image client processing initialization command for Python backend.
 *
 */
public class PythonImageInitProcessCommand extends BasePythonCommand {

    private static final String MODEL_CONTEXT_MODEL_PATH_KEY = "model_path";

    private static final String MODEL_CONTEXT_DATA_PATH_KEY = "deps_data_path";

    private String modelPath;

    private String dataPath;

    private Map<String, Object> params;

    private PythonImageInitProcessCommand(Builder builder) {
        super(builder);
        this.modelPath = builder.modelPath;
        this.dataPath = builder.dataPath;
        this.params = builder.params;
    }

    @Override
    public <R> Optional<R> execute() {
        try {
            Message response = ipc.request(
                    new Message(
                            uid,
                            "init_process",
                            CodecType.JSON,
                            jsonCodec.encode(getConfiguration())
                    )
            );
            // checkState throws IllegalStateException when the reply type is "error", putting the
            // reply data into the message text. The catch below then wraps it in an SdkException,
            // the same as every other failure in this block.
            Preconditions.checkState(
                    !response.getMessageType().equals("error"),
                    "Image processing init process error occurred: %s",
                    response.getData()
            );
            // The init reply carries no payload, so the caller gets an empty Optional of whatever
            // type it asks for.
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
        // Params are added last, after the fixed keys, so a params entry that repeats one of those
        // keys reaches the configuration after it. An empty map adds nothing, and a null map would
        // make forEach throw NullPointerException.
        params.forEach(configuration::setValue);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends BasePythonCommand.Builder<Builder, PythonImageInitProcessCommand> {

        private String modelPath;

        private String dataPath;

        /**
         * This starts as an empty map, so initModelContext has something to iterate when params()
         * is never called. params() keeps the caller's map itself rather than a copy, so later
         * changes by the caller show up in the command.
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
        public PythonImageInitProcessCommand build() {
            return new PythonImageInitProcessCommand(this);
        }
    }

}
