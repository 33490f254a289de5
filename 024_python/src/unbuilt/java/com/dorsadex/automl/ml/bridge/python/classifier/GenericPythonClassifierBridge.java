/*
 * Connects a Java Classifier to a model that is trained and run in a Python process, using the ipc
 * channel, uid, pythonWorkingDir and modelName inherited from BasePythonBridge. A caller runs init
 * once, then either fit on a dataset or loadClassifier, then predict, and may call saveClassifier
 * at any point after fitting. All three paths share one file, model.bin, in the working directory.
 * The fit command tells Python to write the model there, the init-predict command tells Python to
 * read it back, and load and save copy it in and out. The fitted and readyToPredict flags decide
 * which commands are still allowed or needed.
 */
package com.dorsadex.automl.ml.bridge.python.classifier;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.BasePythonBridge;
import com.dorsadex.automl.ml.bridge.python.commands.PythonFitCommand;
import com.dorsadex.automl.ml.bridge.python.commands.PythonInitPredictCommand;
import com.dorsadex.automl.ml.bridge.python.commands.PythonPredictCommand;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.dataset.DatasetFormatType;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.ml.serialize.ModelSerializer;
import com.dorsadex.vds.sdk.api.ml.serialize.SerializableModel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

public class GenericPythonClassifierBridge extends BasePythonBridge
    implements PythonClassifierBridge {

  private static final String ERR_NOT_INITIALIZED = "Classifier is not initialized.";
  private static final String ERR_ALREADY_INITIALIZED = "Classifier is already initialized.";
  private static final String ERR_NOT_FITTED = "Classifier is not fitted";
  private static final String ERR_ALREADY_FITTED = "Classifier is already fitted.";
  private static final String ERR_UNEXPECTED_DATASET_FORMAT = "Unexpected data set format: %s";
  private static final String MODEL_FILE_NAME = "model.bin";
  private static final String TMP_LAZY_LOAD_PREFIX = "lazy_load__";

  /**
   * Its runtime class must carry SerializableModel, because fit reads the serializer class from
   * that annotation.
   */
  private Classifier classifier;
  /**
   * This is set by a successful fit or by loadClassifier finding a model file, and nothing here
   * clears it. It gates predict and saveClassifier.
   */
  private boolean fitted;
  /**
   * This records whether Python has already been told to load model.bin. Loading a new model into
   * an initialized bridge resets it, so the next predict reloads the file.
   */
  private boolean readyToPredict;
  /**
   * This is the temporary directory that holds a model loaded before the working directory could
   * take it. It is null when nothing is staged.
   */
  private Path lazyLoadModelDir;

  protected GenericPythonClassifierBridge(Builder builder) {
    super(builder);
  }

  @Override
  public void init(Classifier classifier) {
    Preconditions.checkState(!isInitialized(), ERR_ALREADY_INITIALIZED);

    this.classifier = classifier;

    // The staged model is restored only after the base class has been initialized.
    super.init();

    try {
      restoreLazyLoadModel();
    } catch (IOException e) {
      throw new SdkException(e);
    }
  }

  @Override
  public void fit(Path datasetLocation, DatasetFormatType format) {
    try {
      // Only the two SVM formats are accepted. Any other format throws IllegalArgumentException,
      // which the catch below does not wrap.
      Preconditions.checkArgument(
          format == DatasetFormatType.SVM_ZERO_BASED || format == DatasetFormatType.SVM_ONE_BASED,
          ERR_UNEXPECTED_DATASET_FORMAT, format);
      Preconditions.checkState(isInitialized(), ERR_NOT_INITIALIZED);
      Preconditions.checkState(!fitted, ERR_ALREADY_FITTED);

      Class<? extends Classifier> modelClass = classifier.getClass();
      Preconditions.checkArgument(modelClass.isAnnotationPresent(SerializableModel.class),
          "Not serializable model: %s", modelClass.getName());

      SerializableModel annotation = modelClass.getAnnotation(SerializableModel.class);
      // The annotation names a serializer class, which is created here through its no-argument
      // constructor.
      ModelSerializer modelSerializer = annotation.value().newInstance();

      // getDeclaredMethod needs a parameter type that matches the classifier's exact runtime
      // class. If no such method exists, the call fails with NoSuchMethodException, which is
      // wrapped in SdkException.
      Method saveModelMethod =
          modelSerializer.getClass().getDeclaredMethod(
              "saveToBridgeMap", classifier.getClass());

      // The parameters Python receives are whatever saveToBridgeMap returns for this classifier.
      // Python is told to write its model to working dir/model.bin.
      PythonFitCommand.builder()
          .ipc(ipc)
          .uid(uid)
          .workingDir(pythonWorkingDir)
          .modelName(modelName)
          .trainingSetPath(datasetLocation)
          .trainingSetFormat(format)
          .modelParameters(saveModelMethod.invoke(modelSerializer, classifier))
          .modelSerializePath(pythonWorkingDir.resolve(MODEL_FILE_NAME)).build().execute();

      // This is reached only if execute returns normally, because an error response makes the
      // command throw and leaves fitted false.
      fitted = true;
    } catch (InstantiationException
        | IllegalAccessException
        | InvocationTargetException
        | NoSuchMethodException e) {
      throw new SdkException(e);
    }
  }

  @Override
  public Prediction predict(Record record) {
    Preconditions.checkState(isInitialized(), ERR_NOT_INITIALIZED);
    Preconditions.checkState(fitted, ERR_NOT_FITTED);

    // Only the first predict after a fit or a fresh load sends the init-predict command. Later
    // calls go straight to the data message.
    if (!readyToPredict) {
      PythonInitPredictCommand.builder()
          .ipc(ipc)
          .uid(uid)
          .workingDir(pythonWorkingDir)
          .modelSerializePath(pythonWorkingDir.resolve(MODEL_FILE_NAME))
          .build().execute();

      readyToPredict = true;
    }

    // PythonPredictCommand returns a present Optional on success, so an empty result surfaces as a
    // bare RuntimeException.
    return PythonPredictCommand.builder()
        .ipc(ipc)
        .uid(uid)
        .record(record)
        .build()
        .<Prediction>execute()
        .orElseThrow(RuntimeException::new);
  }

  @Override
  public void loadClassifier(Path classifierLocation) {
    try {
      Path modelFileLocation = classifierLocation.resolve(MODEL_FILE_NAME);
      // If classifierLocation holds no model.bin, the call changes nothing and fitted keeps its
      // previous value.
      if (Files.exists(modelFileLocation)) {
        // Staged in a temporary directory. The next init, or this call if the bridge is already
        // initialized, copies the file into the working directory and deletes this directory.
        // fitted is set now so that predict is allowed after that init.
        lazyLoadModelDir = Files.createTempDirectory(TMP_LAZY_LOAD_PREFIX);
        Files.copy(classifierLocation.resolve(MODEL_FILE_NAME),
            lazyLoadModelDir.resolve(MODEL_FILE_NAME),
            StandardCopyOption.REPLACE_EXISTING);
        fitted = true;
        if (isInitialized()) {
          restoreLazyLoadModel();
          // Clearing the flag makes the next predict resend init-predict, so Python loads the file
          // that was just copied in.
          readyToPredict = false;
        }
      }
    } catch (IOException e) {
      throw new SdkException(e);
    }
  }

  @Override
  public void saveClassifier(Path classifierLocation) {
    try {
      // An unfitted bridge writes nothing and raises no error.
      if (fitted) {
        Files.copy(pythonWorkingDir.resolve(MODEL_FILE_NAME),
            classifierLocation.resolve(MODEL_FILE_NAME),
            StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException e) {
      throw new SdkException(e);
    }
  }

  private void restoreLazyLoadModel() throws IOException {
    if (lazyLoadModelDir != null) {
      Files.copy(lazyLoadModelDir.resolve(MODEL_FILE_NAME),
          pythonWorkingDir.resolve(MODEL_FILE_NAME),
          StandardCopyOption.REPLACE_EXISTING);
      FileUtils.deleteDirectory(lazyLoadModelDir.toFile());
      // Nulling the field makes a second restore a no-op.
      lazyLoadModelDir = null;
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder
      extends BasePythonBridge.Builder<Builder, GenericPythonClassifierBridge> {

    @Override
    public GenericPythonClassifierBridge build() {
      return new GenericPythonClassifierBridge(this);
    }
  }
}
