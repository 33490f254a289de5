/*
 * Declares the operations of a closeable classifier bridge: initialising it, fitting a given
 * classifier on a dataset file of a stated format, predicting one record at a time, and loading or
 * saving classifier state in a directory.
 */
package com.dorsadex.automl.ml.bridge.python.classifier;

import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.dataset.DatasetFormatType;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;

import java.nio.file.Path;

public interface PythonClassifierBridge extends AutoCloseable {
    void init();

    void fit(final Classifier classifier,
             final Path dataset,
             final DatasetFormatType datasetFormat);

    Prediction predict(final Record record);

    void loadClassifier(final Path dir);

    void saveClassifier(final Path dir);
}
