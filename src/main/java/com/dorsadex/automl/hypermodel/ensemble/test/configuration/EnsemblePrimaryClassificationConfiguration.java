/*
 * Configures the primary ensemble model by importing the generic classification pipeline and
 * parser configurations and adding two named entries. The first is a decision tree classifier and
 * the second is a set of extra parameters. Unlike the child configurations, it does not import
 * GenericMultiClassificationHypermodelConfiguration.
 */
package com.dorsadex.automl.hypermodel.ensemble.test.configuration;

import com.dorsadex.automl.hypermodel.classify.GenericClassificationParserConfiguration;
import com.dorsadex.automl.hypermodel.classify.GenericClassificationPipelineConfiguration;
import com.dorsadex.nlp.uima.api.writer.AutoMLUnifiedPerDocumentDataWriter;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.ml.sklearn.decisiontree.DecisionTreeClassifier;

@Import(
        configurations = {
                @Import.Configuration(GenericClassificationPipelineConfiguration.class),
                @Import.Configuration(GenericClassificationParserConfiguration.class),

        }
)
@ModelConfiguration
public class EnsemblePrimaryClassificationConfiguration {
    // The decision tree uses seed 123, the same seed as both child classifiers.
    @Named("mlConfig")
    public Classifier mlConfig() {
        return DecisionTreeClassifier.builder()
                .seed(123)
                .build();
    }

    // dataWriterClassName is given a Class object rather than a name string, and
    // skipMissedGoldColumnPipeline is set explicitly to false.
    @Named("otherParameters")
    public HpoParameters otherParameters() {
        return new HpoParameters.Builder()
                .parameter("dataWriterClassName", AutoMLUnifiedPerDocumentDataWriter.class)
                .parameter("skipMissedGoldColumnPipeline", false)
                .build();
    }
}
