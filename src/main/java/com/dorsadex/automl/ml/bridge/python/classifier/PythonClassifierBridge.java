/*
 * Defines the operations for driving a classifier held in a Python process: initialize it, train
 * it or load it, predict, and save. Extending AutoCloseable lets callers scope a bridge with
 * try-with-resources.
 */
package com.dorsadex.automl.ml.bridge.python.classifier;

import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.dataset.DatasetFormatType;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;

import java.nio.file.Path;

/**
 * Controlling classifier bridge interface.
 */
public interface PythonClassifierBridge extends AutoCloseable {

  void init(Classifier classifier);

  void fit(Path datasetLocation, DatasetFormatType format);

  Prediction predict(Record record);

  void loadClassifier(Path classifierLocation);

  void saveClassifier(Path classifierLocation);
}
