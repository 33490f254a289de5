/*
 * Runs a classifier's training and prediction in a Python process, sending fit,
 * predict-initialization and predict commands over the inherited IPC channel with the bridge's
 * uid, model name and working directory. Training turns the classifier into a parameter map
 * through its annotated serializer, and Python then writes the fitted model to one fixed file in
 * the working directory. Saving and loading just copy that single file. The fitted and
 * readyToPredict flags track the file's state. Prediction needs a fitted model and sends a
 * one-time init command before the first prediction, and again after a model is loaded into an
 * initialized bridge.
 */
package com.dorsadex.automl.ml.bridge.python.classifier;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.BasePythonBridge;
import com.dorsadex.automl.ml.bridge.python.commands.classify.PythonFitCommand;
import com.dorsadex.automl.ml.bridge.python.commands.classify.PythonInitPredictCommand;
import com.dorsadex.automl.ml.bridge.python.commands.classify.PythonPredictCommand;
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
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Bridge for a serializable classifier model that is trained and applied by a Python process.
 * <p>
 * The classifier must be initialized before training or prediction. A loaded model is kept
 * in a temporary directory until initialization, or the load itself when already initialized,
 * copies it into the Python working directory.
 */
public class GenericPythonClassifierBridge extends BasePythonBridge implements PythonClassifierBridge {
    private static final String ERR_NOT_INITIALIZED = "Classifier is not initialized.";
    private static final String ERR_ALREADY_INITIALIZED = "Classifier is already initialized.";
    private static final String ERR_NOT_FITTED = "Classifier is not fitted";
    private static final String ERR_ALREADY_FITTED = "Classifier is already fitted.";
    private static final String ERR_UNEXPECTED_DATASET_FORMAT = "Unexpected data set format: %s";
    private static final String MODEL_FILE_NAME = "model.bin";
    private static final String TMP_LAZY_LOAD_PREFIX = "lazy_load__";

    /**
     * Stored by init; fit uses its runtime class to find both the serializer annotation and the
     * matching saveToBridgeMap overload.
     */
    private Classifier classifier;
    /**
     * Becomes true after a successful fit or after loadClassifier finds a model file, and nothing
     * here resets it, so a second fit is always rejected.
     */
    private boolean fitted;
    /**
     * Cleared by a load after init so that the next predict reruns the init command and picks up
     * the copied file.
     */
    private boolean readyToPredict;
    /**
     * Non-null only between a load made before init and the restore that copies and deletes it.
     */
    private Path lazyLoadModelDir;

    protected GenericPythonClassifierBridge(Builder builder) {
        super(builder);
    }

    @Override
    public void init(Classifier classifier) {
        // Checked before any field changes, so a second call fails without replacing the stored
        // classifier.
        Preconditions.checkState(!isInitialized(), ERR_ALREADY_INITIALIZED);
        this.classifier = classifier;
        super.init();
        // Runs after super.init() so the parked model file is copied into the working directory
        // that init makes available.
        try {
            restoreLazyLoadModel();
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    @Override
    public void fit(Path trainDataPath, DatasetFormatType trainDataFormat) {
        // Only the zero-based and one-based SVM formats are accepted, and this argument check runs
        // before the state checks, so a bad format fails even on an uninitialized bridge.
        Preconditions.checkArgument(
                trainDataFormat == DatasetFormatType.SVM_ZERO_BASED
                        || trainDataFormat == DatasetFormatType.SVM_ONE_BASED,
                ERR_UNEXPECTED_DATASET_FORMAT, trainDataFormat);
        Preconditions.checkState(isInitialized(), ERR_NOT_INITIALIZED);
        Preconditions.checkState(!fitted, ERR_ALREADY_FITTED);
        Class<?> classifierClass = classifier.getClass();
        Preconditions.checkArgument(classifierClass.isAnnotationPresent(SerializableModel.class),
                "Not serializable model: %s", classifierClass.getName());
        SerializableModel sm = classifierClass.getAnnotation(SerializableModel.class);
        try {
            ModelSerializer<?> serializer = sm.value().newInstance();
            // getDeclaredMethod matches the parameter type exactly against the classifier's
            // runtime class, so the serializer must declare saveToBridgeMap for that exact class;
            // otherwise a NoSuchMethodException is wrapped in an SdkException.
            Method saveToBridgeMap = serializer.getClass().getDeclaredMethod("saveToBridgeMap", classifier.getClass());
            // Python trains on the file at trainDataPath and writes the model to model.bin in the
            // working directory, the file that predict and saveClassifier read.
            PythonFitCommand.builder()
                    .ipc(ipc)
                    .uid(uid)
                    .workingDir(pythonWorkingDir.toString())
                    .modelName(modelName)
                    .trainingSetPath(trainDataPath.toString())
                    .trainingSetFormat(trainDataFormat)
                    .modelParameters((Map<String, Object>) saveToBridgeMap.invoke(serializer, classifier))
                    .modelSerializePath(pythonWorkingDir.resolve(MODEL_FILE_NAME).toString())
                    .build()
                    .execute();
            // Set only after execute returns, so if the command throws, fitted stays false and fit
            // can be called again.
            fitted = true;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new SdkException(e);
        }
    }

    @Override
    public Prediction predict(Record record) {
        Preconditions.checkState(isInitialized(), ERR_NOT_INITIALIZED);
        Preconditions.checkState(fitted, ERR_NOT_FITTED);
        // The init command has Python load model.bin once; later predictions reuse it until a
        // post-init load clears the flag.
        if (!readyToPredict) {
            PythonInitPredictCommand.builder()
                    .ipc(ipc)
                    .uid(uid)
                    .modelName(modelName)
                    .workingDir(pythonWorkingDir.toString())
                    .modelSerializePath(pythonWorkingDir.resolve(MODEL_FILE_NAME).toString())
                    .build()
                    .execute();
            readyToPredict = true;
        }
        // An empty result from the predict command becomes a bare RuntimeException with no
        // message.
        return PythonPredictCommand.builder()
                .ipc(ipc)
                .uid(uid)
                .record(record)
                .build()
                .execute()
                .orElseThrow(RuntimeException::new);
    }

    @Override
    public void loadClassifier(Path modelPath) {
        try {
            Path builtModel = modelPath.resolve(MODEL_FILE_NAME);
            // A directory without model.bin is ignored silently, leaving the flags and any model
            // already parked unchanged.
            if (builtModel.toFile().exists()) {
                // The file is parked in a temp directory because the working directory is only
                // available after init. A load after init copies it into the working directory
                // at once.
                lazyLoadModelDir = Files.createTempDirectory(TMP_LAZY_LOAD_PREFIX);
                Files.copy(modelPath.resolve(MODEL_FILE_NAME),
                        lazyLoadModelDir.resolve(MODEL_FILE_NAME),
                        StandardCopyOption.REPLACE_EXISTING);
                fitted = true;
                if (isInitialized()) {
                    restoreLazyLoadModel();
                    // Forces the next predict to resend the init command, so Python loads the
                    // newly copied file instead of keeping the earlier model.
                    readyToPredict = false;
                }
            }
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    @Override
    public void saveClassifier(Path path) {
        try {
            // Nothing is written when the bridge is not fitted, so the target directory gets no
            // model file.
            if (fitted) {
                Files.copy(pythonWorkingDir.resolve(MODEL_FILE_NAME), path.resolve(MODEL_FILE_NAME),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    private void restoreLazyLoadModel() throws IOException {
        // A null directory means nothing is parked, which makes the call a no-op. Clearing the
        // field afterward keeps a later init or load from copying from the deleted directory.
        if (lazyLoadModelDir != null) {
            Files.copy(lazyLoadModelDir.resolve(MODEL_FILE_NAME),
                    pythonWorkingDir.resolve(MODEL_FILE_NAME), StandardCopyOption.REPLACE_EXISTING);
            FileUtils.deleteDirectory(lazyLoadModelDir.toFile());
            lazyLoadModelDir = null;
        }
    }

    /**
     * Creates a new {@code Builder} for {@link GenericPythonClassifierBridge}.
     * @return a new {@code Builder}
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Adds nothing to the base builder except build(), which passes the builder's settings to the
     * protected constructor.
     */
    public static class Builder extends BasePythonBridge.Builder<Builder, GenericPythonClassifierBridge> {
        @Override
        public GenericPythonClassifierBridge build() {
            return new GenericPythonClassifierBridge(this);
        }
    }
}
