/*
 * Chooses the classifier from the "mlConfig.type" context parameter: LibLinear with an L2-loss SVC
 * solver by default, Vowpal Wabbit otherwise.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.dorsadex.vds.nlp.model.configuration.DefaultConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.ml.vw.VowpalWabbitClassifier;

@ModelConfiguration
public class GenericIeMlConfiguration {

    @Named("mlConfig")
    public Classifier mlConfig(DefaultConfigurationContext configurationContext) {

        // Absent key means "LibLinear"; a present non-String value throws ClassCastException here.
        String configType = (String) configurationContext.getParameters().getOrDefault("mlConfig.type", "LibLinear");

        // Exact, case-sensitive match: "liblinear" or any other value falls through to Vowpal
        // Wabbit.
        if (configType.equals("LibLinear")) {
            return new LiblinearClassifier.Builder()
                    .solver(LiblinearClassifier.Solver.L2R_L2LOSS_SVC)
                    .quietMode()
                    .build();
        }

        // Fixed settings: squared loss, 100 passes, learning rate 1.0 decayed by 0.91, cache used
        // then deleted.
        return new VowpalWabbitClassifier.Builder()
                .learningRate(1.0)
                .lossFunction(VowpalWabbitClassifier.LossFunction.SQUARED)
                .passes(100)
                .decayLearningRate(0.91)
                .useCache()
                .deleteCache()
                .maxFeatureSize(22)
                .build();
    }
}
