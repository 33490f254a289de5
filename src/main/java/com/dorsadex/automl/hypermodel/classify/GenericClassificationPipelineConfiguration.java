/*
 * Sets the pipeline parameter fullEvalNumFolds to 3, configuring full evaluation with three folds.
 */
package com.dorsadex.automl.hypermodel.classify;

import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;

@ModelConfiguration
public class GenericClassificationPipelineConfiguration {

    @Named("pipelineConfiguration")
    public PipelineConfiguration pipelineConfiguration() {
        return new PipelineConfiguration.Builder()
                .parameter("fullEvalNumFolds", 3)
                .build();
    }

}
