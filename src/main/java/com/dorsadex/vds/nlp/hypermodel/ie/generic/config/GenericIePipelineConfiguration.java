/*
 * Builds the named pipeline settings: five folds for full evaluation, tokenizers on, documents
 * without tags skipped, multi-class on, and ignoreSameDocument read from the context with FALSE as
 * the default.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.dorsadex.vds.nlp.model.configuration.DefaultConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;

/**
 * Pipeline configuration.
 */
@ModelConfiguration
public class GenericIePipelineConfiguration {

    @Named("pipelineConfiguration")
    public PipelineConfiguration pipelineConfiguration(DefaultConfigurationContext context) {
        // Differs from the pipelineConfiguration in GenericIeSe30HypermodelConfiguration only in
        // skipDocumentsWithoutTag, which is TRUE here.
        return new PipelineConfiguration.Builder()
                .parameter("fullEvalNumFolds", 5)
                .parameter("useTokenizers", true)
                .parameter("skipDocumentsWithoutTag", Boolean.TRUE)
                .parameter("ignoreSameDocument",
                        context.getParameter("ignoreSameDocument", Boolean.FALSE))
                .parameter("multiClass", true)
                .build();
    }
}
