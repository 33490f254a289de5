/*
 * Builds the configuration for a composite classifier. It is a CompositeMLConfig filled by the
 * shared base steps, with score normalization off by default, and its training arguments are the
 * names under which the composite holds its member classifiers.
 */
package com.dorsadex.vds.nlp.model.configuration.mlalgorithm;

import com.dorsadex.nlp.uima.api.wrapper.BaseMlConfig;
import com.dorsadex.nlp.uima.composite.config.CompositeMLConfig;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.ml.liblinear.CompositeClassifier;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Sets up {@link MlAlgorithmParams} for {@link CompositeClassifier}</p>
 */
public class CompositeConfigurationAlgorithm extends MlConfigurationAlgorithm {

    private final CompositeClassifier classifier;

    public CompositeConfigurationAlgorithm(CompositeClassifier classifier, ConfigurationData configurationData) {
        super(configurationData);
        this.classifier = classifier;
    }

    @Override
    protected boolean getDefaultNormalizeScore() {
        return false;
    }

    @Override
    protected BaseMlConfig createIMlConfig() {
        return new CompositeMLConfig();
    }

    @Override
    protected List<String> initTrainingArguments() {
        // The keys are copied into a new list, so changes to the result leave the classifier's map
        // untouched; the order follows the map's key iteration.
        return new ArrayList<>(classifier.getClassifiersMap().keySet());
    }
}
