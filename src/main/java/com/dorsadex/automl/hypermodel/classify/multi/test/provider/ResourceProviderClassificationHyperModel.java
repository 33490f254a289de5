package com.dorsadex.automl.hypermodel.classify.multi.test.provider;

import com.dorsadex.automl.hypermodel.classify.multi.BaseMultiClassClassificationHypermodel;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.TrainingSetRequirements;

/**
 * Hypermodel classifies resource provider
 */
@ModelDescription(
        code = "resource-provider-classification-model",
        title = "Resource Provider Classification",
        description = "ResourceProvider Classification",
        version = "${project.version}",
        type = ModelType.CLASSIFICATION
)
@TrainingSetRequirements(deltaDocs = 20, minDocs = 20)
@HypermodelConfiguration(
        // This is its only configuration. Unlike the presentation model, it imports no pipeline
        // configuration and declares no RETRAINING capability.
        ResourceProviderClassifyHyperModelConfig.class
)
public class ResourceProviderClassificationHyperModel extends BaseMultiClassClassificationHypermodel {

}
