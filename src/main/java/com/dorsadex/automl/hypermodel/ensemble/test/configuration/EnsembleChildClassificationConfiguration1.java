/*
 * Supplies the classifier for the first child model: a logistic regression limited to 10
 * iterations with seed 123. Every other setting comes from the imported
 * GenericMultiClassificationHypermodelConfiguration.
 */
package com.dorsadex.automl.hypermodel.ensemble.test.configuration;

import com.dorsadex.automl.hypermodel.classify.multi.GenericMultiClassificationHypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.ml.sklearn.logisticregression.LogisticRegression;

@ModelConfiguration
@Import(
        configurations = @Import.Configuration(GenericMultiClassificationHypermodelConfiguration.class)
)
public class EnsembleChildClassificationConfiguration1 {
    /**
     * The name mlConfig is shared with the other two configurations, so the key stays the same
     * while the classifier behind it differs for each model.
     */
    @Named("mlConfig")
    public Classifier mlConfig() {
        // The fixed seed makes repeated training runs start from the same random state.
        return LogisticRegression.builder()
                .maxIterations(10)
                .seed(123)
                .build();
    }
}
