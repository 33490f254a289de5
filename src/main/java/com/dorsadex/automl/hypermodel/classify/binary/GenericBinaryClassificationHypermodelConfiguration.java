/*
 * Assembles the full binary classification configuration by import alone and has no members of its
 * own. It pulls in the binary feature extractor configuration and five generic classification
 * configurations covering annotators, pipeline, ML, parser and sensitivity analysis.
 */
package com.dorsadex.automl.hypermodel.classify.binary;

import com.dorsadex.automl.hypermodel.classify.GenericClassificationAnnotatorConfiguration;
import com.dorsadex.automl.hypermodel.classify.GenericClassificationMlConfiguration;
import com.dorsadex.automl.hypermodel.classify.GenericClassificationParserConfiguration;
import com.dorsadex.automl.hypermodel.classify.GenericClassificationPipelineConfiguration;
import com.dorsadex.automl.hypermodel.classify.GenericClassificationSensitivityAnalysisConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;

/**
 * Only the first import is binary-specific. The multi-class configuration uses the same list with
 * its own feature configuration in that slot, and it also defines a pipelineConfiguration bean.
 */
@ModelConfiguration
@Import(
    configurations = {@Import.Configuration(GenericBinaryClassificationFEConfiguration.class),
        @Import.Configuration(GenericClassificationAnnotatorConfiguration.class),
        @Import.Configuration(GenericClassificationPipelineConfiguration.class),
        @Import.Configuration(GenericClassificationMlConfiguration.class),
        @Import.Configuration(GenericClassificationParserConfiguration.class),
        @Import.Configuration(GenericClassificationSensitivityAnalysisConfiguration.class)}
)
public final class GenericBinaryClassificationHypermodelConfiguration {

}
