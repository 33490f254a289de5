/*
 * Converts a VowpalWabbitClassifier to and from string parameters made of the base model-name
 * entry followed by its VW options. It also gives the options alone as the bridge map. A loaded
 * classifier has no trained regressor, so it must be fitted before predict.
 */
package com.dorsadex.vds.sdk.ml.vw;

import com.dorsadex.vds.sdk.ml.python.BasePythonClassifierSerializer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of {@link VowpalWabbitClassifier} as VW option names and values.
 */
public class VowpalWabbitClassifierSerializer extends BasePythonClassifierSerializer<VowpalWabbitClassifier> {

    @Override
    public Map<String, String> saveToMap(VowpalWabbitClassifier classifier) {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put(MODEL_NAME, classifier.getModelName());
        parameters.putAll(classifier.getOptions());
        return parameters;
    }

    @Override
    public VowpalWabbitClassifier loadFromMap(Path workingDir, Map<String, String> parameters) {
        Map<String, String> options = new LinkedHashMap<>(parameters);
        // Removed so the model-name entry is not turned into a VW option in the training command.
        options.remove(MODEL_NAME);
        VowpalWabbitClassifier classifier = new VowpalWabbitClassifier(options);
        classifier.setWorkingDir(workingDir);
        return classifier;
    }

    @Override
    public Map<String, Object> saveToBridgeMap(VowpalWabbitClassifier classifier) {
        return new HashMap<>(classifier.getOptions());
    }
}
