/*
 * Chooses the classifier for the hypermodel from the mlConfig.type parameter, using LibLinear when
 * the key is absent.
 */
package com.dorsadex.automl.hypermodel.classify;

import com.dorsadex.vds.nlp.model.configuration.DefaultConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.ml.vw.VowpalWabbitClassifier;

@ModelConfiguration
public class GenericClassificationMlConfiguration {

    @Named("mlConfig")
    public Classifier mlConfig(DefaultConfigurationContext configurationContext) {
        // The value is cast to String, so a non-String value throws ClassCastException here. The
        // comparison below is exact and case-sensitive, so any other string, including
        // "liblinear", selects the Vowpal Wabbit branch.
        String configType = (String) configurationContext.getParameters().getOrDefault("mlConfig.type", "LibLinear");
        if (configType.equals("LibLinear"))
            return new LiblinearClassifier.Builder()
                    .solver(LiblinearClassifier.Solver.L2R_L2LOSS_SVC)
                    .quietMode().build();
        else
            return new VowpalWabbitClassifier.Builder()
                    .learningRate(1d)
                    .lossFunction(VowpalWabbitClassifier.LossFunction.SQUARED)
                    .passes(100)
                    .decayLearningRate(0.91)
                    .useCache()
                    .deleteCache()
                    .maxFeatureSize(22)
                    .build();
    }

}
