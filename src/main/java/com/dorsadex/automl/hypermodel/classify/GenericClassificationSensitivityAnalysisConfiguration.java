/*
 * Provides two sensitivity-analysis setups for the hypermodel. The dataset setup uses the builder
 * defaults unchanged. The hyperparameter setup sweeps a LibLinear grid over cost and solver type.
 */
package com.dorsadex.automl.hypermodel.classify;

import com.google.common.collect.ImmutableList;
import com.dorsadex.automl.nlp.hpo.mlalgorithm.parameters.RealMultipliedRange;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearParamGridClassifier;
import com.dorsadex.vds.sdk.run.config.DatasetSensitivityConfiguration;
import com.dorsadex.vds.sdk.run.config.HyperparametersSensitivityConfiguration;

@ModelConfiguration
public class GenericClassificationSensitivityAnalysisConfiguration {

    @Named("dataSetSensitivity")
    public DatasetSensitivityConfiguration dataSetSensitivity() {
        return new DatasetSensitivityConfiguration.Builder().build();
    }

    @Named("hyperparametersSensitivity")
    public HyperparametersSensitivityConfiguration hyperparametersSensitivity() {
        return new HyperparametersSensitivityConfiguration.Builder(
                new LiblinearParamGridClassifier.Builder()
                        .cost(new RealMultipliedRange(Math.pow(2, -3), Math.pow(2, 5), 2.0))
                        .solverTypes(ImmutableList.of(LiblinearClassifier.Solver.L2R_L2LOSS_SVC,
                                LiblinearClassifier.Solver.L1R_L2LOSS_SVC))
                        .build()
        ).build();
    }
}
