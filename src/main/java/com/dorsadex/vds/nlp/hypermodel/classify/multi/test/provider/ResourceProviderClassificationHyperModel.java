/*
 * Registers a multi-class classification model under the code
 * resource-provider-classification-model, with the same training-set thresholds as the
 * presentation model. It adds no members, so its behavior comes from the base hypermodel and from
 * the ResourceProviderClassifyHyperModelConfig class named in the annotation.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.multi.test.provider;

import com.dorsadex.vds.nlp.hypermodel.classify.multi.BaseMultiClassClassificationHypermodel;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.TrainingSetRequirements;

@ModelDescription(code = "resource-provider-classification-model",
        title = "Resource Provider Classification",
        description = "ResourceProvider Classification",
        version = "${project.version}",
        type = ModelType.CLASSIFICATION)
@TrainingSetRequirements(deltaDocs = 20, minDocs = 20)
@HypermodelConfiguration(ResourceProviderClassifyHyperModelConfig.class)
public class ResourceProviderClassificationHyperModel extends BaseMultiClassClassificationHypermodel {
}
