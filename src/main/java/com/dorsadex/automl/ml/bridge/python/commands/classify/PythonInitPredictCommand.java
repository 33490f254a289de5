/*
 * Sends an "init_predict" request over the process IPC channel with a JSON-encoded configuration
 * that names a serialized model's path and format, plus a stream flag. The builder defaults stream
 * mode to true and the format to "joblib". The private constructor copies the builder fields, and
 * initContext writes them into the configuration under the same serialize:path and
 * serialize:format keys that the fit command uses. On success execute returns an empty Optional,
 * and an "error" reply or any other exception is rethrown as SdkException.
 */
package com.dorsadex.automl.ml.bridge.python.commands.classify;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.BaseConfiguration;
import com.dorsadex.automl.ml.bridge.python.commands.BasePythonCommand;
import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.Optional;

public class PythonInitPredictCommand extends BasePythonCommand {

    public static class Builder extends BasePythonCommand.Builder<Builder, PythonInitPredictCommand> {

        private static final String DEFAULT_MODEL_SERIALIZE_FORMAT = "joblib";

        /**
         * True unless turned off, so the stream entry is sent as true by default.
         */
        private boolean modelStreamMode = true;
        /**
         * Has no default; if it is never set, initContext stores null under serialize:path.
         */
        private String modelSerializePath;
        private String modelSerializeFormat = DEFAULT_MODEL_SERIALIZE_FORMAT;

        public Builder modelStreamMode(boolean modelStreamMode) {
            this.modelStreamMode = modelStreamMode;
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

        @Override
        public PythonInitPredictCommand build() {
            return new PythonInitPredictCommand(this);
        }
    }

    private static final String CONTEXT_STREAM_KEY = "stream";
    private static final String CONTEXT_SERIALIZE_PATH_KEY = "serialize:path";
    private static final String CONTEXT_SERIALIZE_FORMAT_KEY = "serialize:format";

    private boolean modelStreamMode;
    private String modelSerializePath;
    private String modelSerializeFormat;

    private PythonInitPredictCommand(Builder builder) {
        super(builder);
        this.modelStreamMode = builder.modelStreamMode;
        this.modelSerializePath = builder.modelSerializePath;
        this.modelSerializeFormat = builder.modelSerializeFormat;
    }

    @Override
    public <R> Optional<R> execute() {
        try {
            Message message = ipc.request(new Message(this.uid, "init_predict", CodecType.JSON, jsonCodec.encode(getConfiguration())));
            // A reply of type "error" makes checkState throw IllegalStateException carrying the
            // reply data, which the catch converts to SdkException.
            Preconditions.checkState(!message.getMessageType().equals("error"),
                    "Classify init predict error occurred: %s", message.getData());
            return Optional.empty();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    protected void initContext(BaseConfiguration configuration) {
        // Stored as a boolean value, not as a string.
        configuration.setValue(CONTEXT_STREAM_KEY, this.modelStreamMode);
        configuration.setValue(CONTEXT_SERIALIZE_PATH_KEY, this.modelSerializePath);
        configuration.setValue(CONTEXT_SERIALIZE_FORMAT_KEY, this.modelSerializeFormat);
    }

    public static Builder builder() {
        return new Builder();
    }
}
