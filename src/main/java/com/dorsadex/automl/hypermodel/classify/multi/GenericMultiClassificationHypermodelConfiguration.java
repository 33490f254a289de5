/*
 * Assembles the multi-class configuration from the multi-class feature extractors and the five
 * generic classification configurations. It also adds a pipelineConfiguration bean of its own. The
 * import list matches the binary configuration except for the first entry.
 */
package com.dorsadex.automl.hypermodel.classify.multi;

import com.dorsadex.automl.hypermodel.classify.GenericClassificationAnnotatorConfiguration;
import com.dorsadex.automl.hypermodel.classify.GenericClassificationMlConfiguration;
import com.dorsadex.automl.hypermodel.classify.GenericClassificationParserConfiguration;
import com.dorsadex.automl.hypermodel.classify.GenericClassificationPipelineConfiguration;
import com.dorsadex.automl.hypermodel.classify.GenericClassificationSensitivityAnalysisConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;

@ModelConfiguration
@Import(
    configurations = {@Import.Configuration(GenericMultiClassificationFEConfiguration.class),
        @Import.Configuration(GenericClassificationAnnotatorConfiguration.class),
        @Import.Configuration(GenericClassificationPipelineConfiguration.class),
        @Import.Configuration(GenericClassificationMlConfiguration.class),
        @Import.Configuration(GenericClassificationParserConfiguration.class),
        @Import.Configuration(GenericClassificationSensitivityAnalysisConfiguration.class)}
)
public final class GenericMultiClassificationHypermodelConfiguration {

  // Sets fullEvalNumFolds to 3 and multiClass to true. Both values are autoboxed, as an Integer
  // and a Boolean, and nothing here checks them.
  @Named("pipelineConfiguration")
  public PipelineConfiguration pipelineConfiguration() {
    return new PipelineConfiguration.Builder()
        .parameter("fullEvalNumFolds", 3)
        .parameter("multiClass", true)
        .build();
  }
}
