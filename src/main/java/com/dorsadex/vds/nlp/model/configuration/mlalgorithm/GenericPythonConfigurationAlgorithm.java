/*
 * Builds the configuration for a Python-backed classifier: a GenericPythonMlConfig with
 * normalization off by default. Its training arguments come from instantiating the classifier's
 * declared serializer and flattening the map that serializer saves. The list starts with the
 * serializer class name and the model name, then alternates parameter names and values in the
 * map's iteration order.
 */
package com.dorsadex.vds.nlp.model.configuration.mlalgorithm;

import com.dorsadex.nlp.uima.api.wrapper.BaseMlConfig;
import com.dorsadex.nlp.uima.python.generic.config.GenericPythonMlConfig;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.ml.serialize.SerializableModel;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifierSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>Sets up {@link MlAlgorithmParams} for generic python algorithm</p>
 */
public class GenericPythonConfigurationAlgorithm extends MlConfigurationAlgorithm {

    private static final boolean DEFAULT_NORMALIZE_SCORE = false;

    private BasePythonClassifier classifier;

    public GenericPythonConfigurationAlgorithm(Classifier classifier, ConfigurationData configurationData) {
        super(configurationData);
        // The cast throws ClassCastException for any other classifier; the factory routes only
        // BasePythonClassifier instances here.
        this.classifier = (BasePythonClassifier) classifier;
    }

    @Override
    protected BaseMlConfig createIMlConfig() {
        return new GenericPythonMlConfig();
    }

    @Override
    protected boolean getDefaultNormalizeScore() {
        return DEFAULT_NORMALIZE_SCORE;
    }

    @Override
    protected List<String> initTrainingArguments() throws IllegalAccessException, InstantiationException {
        SerializableModel serializableModel = classifier.getSerializableModel();
        BasePythonClassifierSerializer<BasePythonClassifier> serializer =
                (BasePythonClassifierSerializer<BasePythonClassifier>) serializableModel.value().newInstance();
        Map<String, String> parameters = serializer.saveToMap(classifier);
        List<String> trainingArguments = new ArrayList<>();
        trainingArguments.add(serializer.getClass().getName());
        // Removing modelName keeps it out of the pairs below; if the map has no such key, null is
        // appended here.
        trainingArguments.add(parameters.remove("modelName"));
        parameters.forEach((pname, pvalue) -> {
            trainingArguments.add(pname);
            trainingArguments.add(pvalue);
        });
        return trainingArguments;
    }
}
