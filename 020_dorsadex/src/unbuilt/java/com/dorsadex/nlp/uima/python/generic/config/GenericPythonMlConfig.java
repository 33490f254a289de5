/*
 * Supplies the generic Python model pieces to the LibLinear-based ML configuration. It returns a
 * Python-backed classify processor that carries the inherited score-normalisation flag. It names
 * GenericPythonOutcomeClassifierBuilder as the builder class and builds a feature converter that
 * writes training data in the generic Python format.
 */
package com.dorsadex.nlp.uima.python.generic.config;

import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.python.generic.ConvertJSON2GenericPythonProcessor;
import com.dorsadex.nlp.uima.python.generic.GenericPythonClassifyProcessor;
import com.dorsadex.nlp.uima.python.generic.GenericPythonOutcomeClassifierBuilder;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;

public class GenericPythonMlConfig extends LibLinearMLConfig {

    @Override
    public AutoMLProcessor getClassifyProcessor(String classifierName) {
        return new GenericPythonClassifyProcessor(classifierName, normalizeScore);
    }

    @Override
    public String getOutcomeClassifierBuilderClassName() {
        return GenericPythonOutcomeClassifierBuilder.class.getName();
    }

    @Override
    public FeatureConverter getFeatureConverter(String classifierFolder, String featuresNamespace, String preferredClassOrderJson, String l2NormJson) {
        // The same four inputs the LibLinear converter takes go through the builder, so only the
        // data writer differs from the LibLinear setup.
        FeatureConverter converter = new ConvertJSON2GenericPythonProcessor.Builder()
                .modelFolder(classifierFolder)
                .featureSource(featuresNamespace)
                .preferredClassOrderJson(preferredClassOrderJson)
                .l2NormFile(l2NormJson)
                .build();
        return converter;
    }
}
