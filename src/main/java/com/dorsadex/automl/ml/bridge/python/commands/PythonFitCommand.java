/*
 * Sends one training request to the Python process. The builder collects the paths, format, model
 * name, parameters and serializer settings. execute turns them into a configuration map, encodes
 * the map as JSON and sends it as a "fit" message tagged with uid. It waits for the reply and
 * fails if the reply's type is "error". Training produces no value on the Java side, so the
 * command returns an empty Optional.
 */
package com.dorsadex.automl.ml.bridge.python.commands;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.BaseConfiguration;
import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.ProcessIPC;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.Codec;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.dataset.DatasetFormatType;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * Generic python fit command class: sends the working directory, training set location and format,
 * model name, parameters and serialization settings to the python process as JSON.
 */
public class PythonFitCommand implements PythonCommand {

  /**
   * Every training set is described as "svm". The zero-based or one-based choice travels
   * separately under load:zero_based.
   */
  private static final String DEFAULT_DATASET_FORMAT = "svm";
  private static final String WORKING_DIR_KEY = "working_dir";
  private static final String LOAD_PATH_KEY = "load:path";
  private static final String LOAD_FORMAT_KEY = "load:data_format";
  private static final String LOAD_ZERO_BASED_KEY = "load:zero_based";
  private static final String MODEL_NAME_KEY = "model:name";
  private static final String MODEL_SERIALIZE_PATH_KEY = "model:serialize:path";
  private static final String MODEL_SERIALIZE_FORMAT_KEY = "model:serialize:format";
  private static final String MODEL_PARAMS_KEY = "model:params";

  private ProcessIPC ipc;
  private String uid;
  private Path workingDir;
  private Path trainingSetPath;
  private DatasetFormatType trainingSetFormat;
  private String modelName;
  private Path modelSerializePath;
  private String modelSerializeFormat;
  private Object modelParameters;

  private PythonFitCommand(Builder builder) {
    ipc = builder.ipc;
    uid = builder.uid;
    workingDir = builder.workingDir;
    trainingSetPath = builder.trainingSetPath;
    trainingSetFormat = builder.trainingSetFormat;
    modelName = builder.modelName;
    modelSerializePath = builder.modelSerializePath;
    modelSerializeFormat = builder.modelSerializeFormat;
    modelParameters = builder.modelParameters;
  }

  @Override
  public <R> Optional<R> execute() {
    try {
      Codec jsonCodec = CodecType.get(CodecType.JSON);
      Message response =
          ipc.request(new Message(uid, "fit", CodecType.JSON, jsonCodec.encode(buildConfiguration())));

      // An error reply throws IllegalStateException carrying the reply data. The catch below
      // rewraps it as SdkException.
      Preconditions.checkState(!response.getMessageType().equals("error"),
          "Fit error occurred: %s",
          response.getData());

      return Optional.empty();
    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  private Map<String, Object> buildConfiguration() {
    BaseConfiguration configuration = new BaseConfiguration();
    configuration.setValue(WORKING_DIR_KEY, workingDir.toString());
    configuration.setValue(LOAD_PATH_KEY, trainingSetPath.toString());
    configuration.setValue(LOAD_FORMAT_KEY, DEFAULT_DATASET_FORMAT);
    // The flag is true only for SVM_ZERO_BASED. For example, SVM_ONE_BASED sends false, and so
    // would any other format.
    configuration.setValue(LOAD_ZERO_BASED_KEY,
        trainingSetFormat == DatasetFormatType.SVM_ZERO_BASED);
    configuration.setValue(MODEL_NAME_KEY, modelName);
    configuration.setValue(MODEL_SERIALIZE_PATH_KEY, modelSerializePath.toString());
    configuration.setValue(MODEL_SERIALIZE_FORMAT_KEY, modelSerializeFormat);
    // The parameters object is stored unchanged, so how it appears in the JSON depends on the
    // codec.
    configuration.setValue(MODEL_PARAMS_KEY, modelParameters);

    return configuration.asMap();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    private static final String DEFAULT_MODEL_SERIALIZE_FORMAT = "joblib";

    private ProcessIPC ipc;
    private String uid;
    private Path workingDir;
    private Path trainingSetPath;
    /**
     * If the builder is never given a format, the command treats the data as zero-based.
     */
    private DatasetFormatType trainingSetFormat = DatasetFormatType.SVM_ZERO_BASED;
    private String modelName;
    private Path modelSerializePath;
    /**
     * The bridge never overrides this, so a fit from it always asks for joblib serialization.
     */
    private String modelSerializeFormat = DEFAULT_MODEL_SERIALIZE_FORMAT;
    private Object modelParameters;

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

    public Builder trainingSetPath(Path trainingSetPath) {
      this.trainingSetPath = trainingSetPath;
      return this;
    }

    public Builder trainingSetFormat(DatasetFormatType trainingSetFormat) {
      this.trainingSetFormat = trainingSetFormat;
      return this;
    }

    public Builder modelName(String modelName) {
      this.modelName = modelName;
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

    public Builder modelParameters(Object modelParameters) {
      this.modelParameters = modelParameters;
      return this;
    }

    public PythonFitCommand build() {
      return new PythonFitCommand(this);
    }
  }
}
