package com.dorsadex.vds.nlp.hypermodel.classify.multi.generic;

import com.dorsadex.vds.nlp.hypermodel.GenericHpoConfiguration;
import com.dorsadex.vds.nlp.hypermodel.classify.GenericClassificationAnnotatorConfiguration;
import com.dorsadex.vds.nlp.hypermodel.classify.GenericClassificationMlConfiguration;
import com.dorsadex.vds.nlp.hypermodel.classify.GenericClassificationParserConfiguration;
import com.dorsadex.vds.nlp.hypermodel.classify.GenericClassificationPipelineConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;

/**
 * This configuration imports all configuration modules which defines Generic multiclass hyper-model.
 * <p>
 * Configuration for specific multiclass classification model like marketing, process operation classification
 * models, etc should import this configuration and add additional modules required for defined model.
 */

@ModelConfiguration
@Import(configurations = {
        // FE module
        @Import.Configuration(GenericMultiClassificationFEConfiguration.class),
        // Annotators module
        @Import.Configuration(GenericClassificationAnnotatorConfiguration.class),
        // HPO module
        @Import.Configuration(GenericHpoConfiguration.class),
        // Pipeline module
        @Import.Configuration(GenericClassificationPipelineConfiguration.class),
        // ML algorithms module
        @Import.Configuration(GenericClassificationMlConfiguration.class),
        // Parser module
        @Import.Configuration(GenericClassificationParserConfiguration.class)
})
public final class GenericMultiClassificationHypermodelConfiguration {}
