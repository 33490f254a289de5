/*
 * Supplies the classifier for the second child model, a linear support vector classifier seeded
 * with 123. The remaining settings come from GenericMultiClassificationHypermodelConfiguration, so
 * the two children differ only in the algorithm they train.
 */
package com.dorsadex.automl.hypermodel.ensemble.test.configuration;

import com.dorsadex.automl.hypermodel.classify.multi.GenericMultiClassificationHypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.ml.sklearn.linearsvc.LinearSupportVectorClassifier;

@ModelConfiguration
@Import(
        configurations = @Import.Configuration(GenericMultiClassificationHypermodelConfiguration.class)
)
public class EnsembleChildClassificationConfiguration2 {
    @Named("mlConfig")
    public Classifier mlConfig() {
        // No iteration limit is set here, unlike the first child's logistic regression, so the
        // builder's default applies.
        return LinearSupportVectorClassifier.builder()
                .seed(123)
                .build();
    }
}
