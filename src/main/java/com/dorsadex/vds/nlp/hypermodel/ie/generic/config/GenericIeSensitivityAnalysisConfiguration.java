/*
 * Defines the sensitivity-analysis settings: dataset sensitivity with the builder's defaults, and
 * hyperparameter sensitivity over a liblinear classifier grid of cost values and two solver types.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.google.common.collect.ImmutableList;
import com.dorsadex.automl.nlp.hpo.mlalgorithm.parameters.RealMultipliedRange;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearParamGridClassifier;
import com.dorsadex.vds.sdk.run.config.DatasetSensitivityConfiguration;
import com.dorsadex.vds.sdk.run.config.HyperparametersSensitivityConfiguration;

@ModelConfiguration
public class GenericIeSensitivityAnalysisConfiguration {

    @Named("dataSetSensitivity")
    public DatasetSensitivityConfiguration dataSetSensitivity() {
        return new DatasetSensitivityConfiguration.Builder().build();
    }

    @Named("hyperparametersSensitivity")
    public HyperparametersSensitivityConfiguration hyperparametersSensitivity() {
        // Cost is bounded by 2^-3 = 0.125 and 2^5 = 32 with a factor of 2. Applied
        // multiplicatively, that gives nine values: 0.125, 0.25, 0.5, 1, 2, 4, 8, 16 and 32. They
        // are paired with the L2R_L2LOSS_SVC and L1R_L2LOSS_SVC solvers.
        return new HyperparametersSensitivityConfiguration.Builder(
                new LiblinearParamGridClassifier.Builder()
                        .cost(new RealMultipliedRange(Math.pow(2, -3), Math.pow(2, 5), 2))
                        .solverTypes(ImmutableList.of(LiblinearClassifier.Solver.L2R_L2LOSS_SVC,
                                LiblinearClassifier.Solver.L1R_L2LOSS_SVC))
                        .build())
                .build();
    }
}
