/*
 * Contract for scoring a model against the input it came from and writing the result to a path.
 */
package com.dorsadex.ml.statistics.learner.metrics;

import com.dorsadex.ml.statistics.learner.model.impl.BaseModel;

import java.nio.file.Path;

public interface ModelMetricsCalculator<T, P, PR> {

    void calculateAndSaveMetrics(BaseModel<T, P, PR> model, T originalInput, Path filePathToSave);
}
