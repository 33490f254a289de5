/*
 * Converts a LogisticRegression in three ways. saveToMap gives string parameters holding the base
 * model-name entry, maxIterations and seed. loadFromMap rebuilds the classifier from those
 * parameters through its Builder and attaches the working directory. saveToBridgeMap gives the
 * scikit-learn keyword arguments.
 */
package com.dorsadex.vds.sdk.ml.sklearn.logisticregression;

import com.dorsadex.vds.sdk.ml.python.BasePythonClassifierSerializer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of {@link LogisticRegression}: as string parameters for training arguments, and as the
 * scikit-learn constructor arguments sent to the python bridge.
 */
public class LogisticRegressionSerializer extends BasePythonClassifierSerializer<LogisticRegression> {

    @Override
    public Map<String, String> saveToMap(LogisticRegression classifier) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(MODEL_NAME, classifier.getModelName());
        putIfSet(parameters, "maxIterations", classifier.getMaxIterations());
        putIfSet(parameters, "seed", classifier.getSeed());
        return parameters;
    }

    @Override
    public LogisticRegression loadFromMap(Path workingDir, Map<String, String> parameters) {
        LogisticRegression classifier = LogisticRegression.builder()
                .maxIterations(getInteger(parameters, "maxIterations"))
                .seed(getInteger(parameters, "seed"))
                .build();
        // Set after build because Builder has no working-directory setting.
        classifier.setWorkingDir(workingDir);
        return classifier;
    }

    @Override
    public Map<String, Object> saveToBridgeMap(LogisticRegression classifier) {
        Map<String, Object> parameters = new HashMap<>();
        // Each setting is added only when it is not null, so scikit-learn's defaults stay for the
        // rest; maxIterations 200 and no seed give {max_iter=200}.
        if (classifier.getMaxIterations() != null) {
            parameters.put("max_iter", classifier.getMaxIterations());
        }
        if (classifier.getSeed() != null) {
            parameters.put("random_state", classifier.getSeed());
        }
        return parameters;
    }
}
