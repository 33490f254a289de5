/*
 * Contract for scoring a model against data and writing the computed metrics to a file path.
 */
package com.dorsadex.automl.statistics.learner.metrics;

import com.dorsadex.automl.statistics.learner.model.impl.BaseModel;

import java.nio.file.Path;

public interface ModelMetricsCalculator<T, P, R> {

    void calculateAndSaveMetrics(BaseModel<T, P, R> model, T data, Path path);

}
