/*
 * Sends an "init_extract" request with the JSON-encoded configuration built by the base command
 * and returns nothing on success. The builder adds no fields of its own, so everything sent comes
 * from BasePythonCommand.Builder settings and the base configuration hooks, none of which this
 * class overrides.
 */
package com.dorsadex.automl.ml.bridge.python.commands.fe;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.commands.BasePythonCommand;
import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.Optional;

public class PythonFEInitExtractCommand extends BasePythonCommand {

    public static class Builder extends BasePythonCommand.Builder<Builder, PythonFEInitExtractCommand> {

        @Override
        public PythonFEInitExtractCommand build() {
            return new PythonFEInitExtractCommand(this);
        }
    }

    private PythonFEInitExtractCommand(Builder builder) {
        super(builder);
    }

    @Override
    public <R> Optional<R> execute() {
        try {
            // An "error" reply, like IPC or encoding exceptions, reaches the caller wrapped as
            // SdkException.
            Message message = ipc.request(new Message(this.uid, "init_extract", CodecType.JSON, jsonCodec.encode(getConfiguration())));
            Preconditions.checkState(!message.getMessageType().equals("error"),
                    "Init extract error occurred: %s", message.getData());
            // Success carries no payload, so the reply data is ignored whenever the type is not
            // "error".
            return Optional.empty();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
