/*
 * Converts a LinearSupportVectorClassifier in three ways. saveToMap gives string parameters
 * holding the base model-name entry and the seed. loadFromMap rebuilds the classifier through its
 * Builder and attaches the working directory. saveToBridgeMap gives the scikit-learn keyword
 * arguments.
 */
package com.dorsadex.vds.sdk.ml.sklearn.linearsvc;

import com.dorsadex.vds.sdk.ml.python.BasePythonClassifierSerializer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of {@link LinearSupportVectorClassifier}: as string parameters for training arguments, and as the
 * scikit-learn constructor arguments sent to the python bridge.
 */
public class LinearSupportVectorClassifierSerializer extends BasePythonClassifierSerializer<LinearSupportVectorClassifier> {

    @Override
    public Map<String, String> saveToMap(LinearSupportVectorClassifier classifier) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(MODEL_NAME, classifier.getModelName());
        putIfSet(parameters, "seed", classifier.getSeed());
        return parameters;
    }

    @Override
    public LinearSupportVectorClassifier loadFromMap(Path workingDir, Map<String, String> parameters) {
        LinearSupportVectorClassifier classifier = LinearSupportVectorClassifier.builder()
                .seed(getInteger(parameters, "seed"))
                .build();
        // Set after build because Builder has no working-directory setting.
        classifier.setWorkingDir(workingDir);
        return classifier;
    }

    @Override
    public Map<String, Object> saveToBridgeMap(LinearSupportVectorClassifier classifier) {
        Map<String, Object> parameters = new HashMap<>();
        // A null seed leaves random_state out so scikit-learn's default stays; a seed of 42 gives
        // {random_state=42}.
        if (classifier.getSeed() != null) {
            parameters.put("random_state", classifier.getSeed());
        }
        return parameters;
    }
}
