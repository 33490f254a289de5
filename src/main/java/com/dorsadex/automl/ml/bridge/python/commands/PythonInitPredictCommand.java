/*
 * Tells the Python process to load a serialized model before it receives data records. The builder
 * collects the working directory, a stream-mode flag and the model path and format. execute
 * encodes them as a JSON configuration and sends it as a "predict" message tagged with uid.
 * Nothing is read from the reply, and the command always returns an empty Optional when it
 * completes.
 */
package com.dorsadex.automl.ml.bridge.python.commands;

import com.dorsadex.automl.ml.bridge.python.BaseConfiguration;
import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.ProcessIPC;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.Codec;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * Generic python init predict command class: sends the working directory, model stream mode and
 * model serialization settings to the python process as JSON.
 */
public class PythonInitPredictCommand implements PythonCommand {

  private static final String WORKING_DIR_KEY = "working_dir";
  private static final String MODEL_STREAM_KEY = "model:stream";
  private static final String MODEL_SERIALIZE_PATH_KEY = "model:serialize:path";
  private static final String MODEL_SERIALIZE_FORMAT_KEY = "model:serialize:format";

  private ProcessIPC ipc;
  private String uid;
  private Path workingDir;
  private boolean modelStreamMode;
  private Path modelSerializePath;
  private String modelSerializeFormat;

  private PythonInitPredictCommand(Builder builder) {
    ipc = builder.ipc;
    uid = builder.uid;
    workingDir = builder.workingDir;
    modelStreamMode = builder.modelStreamMode;
    modelSerializePath = builder.modelSerializePath;
    modelSerializeFormat = builder.modelSerializeFormat;
  }

  @Override
  public <R> Optional<R> execute() {
    try {
      Codec jsonCodec = CodecType.get(CodecType.JSON);
      // Unlike the fit command, this one does not inspect the reply. Only an exception from
      // encoding or from the request fails it, and such an exception is rewrapped as SdkException.
      ipc.request(
          new Message(uid, "predict", CodecType.JSON, jsonCodec.encode(buildConfiguration())));

      return Optional.empty();
    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  private Map<String, Object> buildConfiguration() {
    BaseConfiguration configuration = new BaseConfiguration();
    // A null workingDir or modelSerializePath throws inside execute's try block and surfaces as
    // SdkException.
    configuration.setValue(WORKING_DIR_KEY, workingDir.toString());
    configuration.setValue(MODEL_STREAM_KEY, modelStreamMode);
    configuration.setValue(MODEL_SERIALIZE_PATH_KEY, modelSerializePath.toString());
    configuration.setValue(MODEL_SERIALIZE_FORMAT_KEY, modelSerializeFormat);

    return configuration.asMap();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    /**
     * This matches the fit command's default. A bridge that leaves both defaults in place
     * therefore names the same format for writing and for reading the model.
     */
    private static final String DEFAULT_MODEL_SERIALIZE_FORMAT = "joblib";

    private ProcessIPC ipc;
    private String uid;
    private Path workingDir;
    /**
     * Stream mode is on by default, and the bridge does not change it.
     */
    private boolean modelStreamMode = true;
    private Path modelSerializePath;
    private String modelSerializeFormat = DEFAULT_MODEL_SERIALIZE_FORMAT;

    public Builder ipc(ProcessIPC ipc) {
      this.ipc = ipc;
      return this;
    }

    public Builder uid(String uid) {
      this.uid = uid;
      return this;
    }

    public Builder workingDir(Path workingDir) {
      this.workingDir = workingDir;
      return this;
    }

    public Builder modelStreamMode(boolean modelStreamMode) {
      this.modelStreamMode = modelStreamMode;
      return this;
    }

    public Builder modelSerializePath(Path modelSerializePath) {
      this.modelSerializePath = modelSerializePath;
      return this;
    }

    public Builder modelSerializeFormat(String modelSerializeFormat) {
      this.modelSerializeFormat = modelSerializeFormat;
      return this;
    }

    public PythonInitPredictCommand build() {
      return new PythonInitPredictCommand(this);
    }
  }
}
