/*
 * Runs a classifier in a python process through GenericPythonClassifierBridge and carries the
 * fitted python model across Java serialization as bytes. writeObject has an initialized bridge
 * save the model into a temporary dir and keeps the bytes of model.bin. init on the deserialized
 * copy writes those bytes back into a temporary dir and loads them before bridge.init. fit and
 * predict go straight to the bridge, so init must come first.
 */
package com.dorsadex.vds.sdk.ml.python;

import com.dorsadex.automl.ml.bridge.python.classifier.GenericPythonClassifierBridge;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.dataset.DatasetFormatType;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.ml.serialize.SerializableModel;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * A classifier trained and applied by the python bridge server. The model named by modelName is
 * fitted in a python child process; the fitted model travels with this object when it is
 * serialized, so a loaded classifier predicts after init().
 * <p>
 * Order: init, then fit (or nothing when loaded fitted), then predict; close ends the process.
 */
public abstract class BasePythonClassifier implements Classifier, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String MODEL_FILE_NAME = "model.bin";
    private static final String TMP_MODEL_PREFIX = "python_model_";

    protected String modelName;
    /**
     * Fitted model as saved by the bridge; filled when the classifier is serialized.
     */
    private byte[] model;
    /**
     * Transient, like bridge, so a deserialized classifier has neither; it must call init again
     * and uses a temporary working dir unless one is set.
     */
    private transient Path workingDir;
    private transient GenericPythonClassifierBridge bridge;

    protected BasePythonClassifier(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * Root working dir of the python process; a temporary one is used when unset.
     */
    public void setWorkingDir(Path workingDir) {
        this.workingDir = workingDir;
    }

    /**
     * Format of the training data this classifier reads: ClearTK writes liblinear files with
     * one-based feature indexes.
     */
    public DatasetFormatType getDataFormat() {
        return DatasetFormatType.SVM_ONE_BASED;
    }

    /**
     * Read from the runtime class, so the annotation must sit on the concrete subclass; null when
     * absent.
     */
    public SerializableModel getSerializableModel() {
        return getClass().getAnnotation(SerializableModel.class);
    }

    /**
     * Each call builds a new bridge, so the working dir and model name must be set before it.
     */
    public void init() {
        bridge = GenericPythonClassifierBridge.builder()
                .rootWorkingDir(workingDir)
                .modelName(modelName)
                .build();
        // Only a classifier deserialized with a fitted model has bytes here; a fresh one skips
        // loading.
        if (model != null) {
            Path modelDir = null;
            try {
                modelDir = Files.createTempDirectory(TMP_MODEL_PREFIX);
                Files.write(modelDir.resolve(MODEL_FILE_NAME), model);
                bridge.loadClassifier(modelDir);
            } catch (IOException e) {
                throw new SdkException(e);
            } finally {
                // Runs even when writing or loading fails; deleteQuietly accepts null, which
                // covers a failed createTempDirectory.
                FileUtils.deleteQuietly(modelDir == null ? null : modelDir.toFile());
            }
        }
        // Comes after loadClassifier, so the bridge starts with the loaded model.
        bridge.init(this);
    }

    public void fit(Path trainingDataPath, DatasetFormatType format) {
        // Throws NullPointerException if init has not run, since bridge is still null.
        bridge.fit(trainingDataPath, format);
    }

    public Prediction predict(Record record) {
        return bridge.predict(record);
    }

    public void close() {
        if (bridge != null) {
            bridge.close();
            // Cleared so a second close does nothing and init is needed before further use.
            bridge = null;
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Without an initialized bridge, bytes from an earlier load or save are written unchanged.
        if (bridge != null && bridge.isInitialized()) {
            Path modelDir = Files.createTempDirectory(TMP_MODEL_PREFIX);
            try {
                bridge.saveClassifier(modelDir);
                Path modelFile = modelDir.resolve(MODEL_FILE_NAME);
                // If the bridge wrote no model.bin, the previous bytes stay.
                if (Files.exists(modelFile)) {
                    model = Files.readAllBytes(modelFile);
                }
            } finally {
                FileUtils.deleteQuietly(modelDir.toFile());
            }
        }
        // Writes modelName and the model bytes; the transient dir and bridge are skipped.
        out.defaultWriteObject();
    }
}
