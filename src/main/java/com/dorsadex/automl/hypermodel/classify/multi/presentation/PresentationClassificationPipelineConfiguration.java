/*
 * Supplies the shared pipeline settings that the presentation company configuration pulls in
 * through its import.
 */
package com.dorsadex.automl.hypermodel.classify.multi.presentation;

import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;

@ModelConfiguration
public class PresentationClassificationPipelineConfiguration {

    @Named("pipelineConfiguration")
    public PipelineConfiguration pipelineConfiguration() {
        // Sets minFeaturesFrequency to 4, the only pipeline parameter defined here.
        return new PipelineConfiguration.Builder()
            .parameter("minFeaturesFrequency", 4)
            .build();
    }
}
