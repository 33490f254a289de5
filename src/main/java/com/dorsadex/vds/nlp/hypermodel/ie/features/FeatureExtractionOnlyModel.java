/*
 * Declares the feature-extraction-only IE hypermodel. Its annotations bind it to
 * FeatureExtractionOnlyComposer, which builds its workflow, and to
 * FeatureExtractionOnlyModelConfig, which configures it. All behaviour comes from
 * BaseIeHypermodel.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.features;

import com.dorsadex.automl.hypermodel.ie.BaseIeHypermodel;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

@ModelDescription(
        code = "feature-extraction-only",
        title = "Feature Extraction Only",
        description = "Feature Extraction Only",
        version = "1.0",
        type = ModelType.IE
)
@WorkflowComposer(FeatureExtractionOnlyComposer.class)
@HypermodelConfiguration(FeatureExtractionOnlyModelConfig.class)
public class FeatureExtractionOnlyModel extends BaseIeHypermodel {
}
