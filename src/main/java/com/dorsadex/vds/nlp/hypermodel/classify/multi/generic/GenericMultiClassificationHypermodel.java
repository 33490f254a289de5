package com.dorsadex.vds.nlp.hypermodel.classify.multi.generic;

import com.dorsadex.vds.nlp.hypermodel.classify.multi.BaseMultiClassClassificationHypermodel;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.TrainingSetRequirements;

/**
 * Java-configuration for generic multiclass classification model. The configuration is similar to {@link
 * com.dorsadex.vds.nlp.hypermodel.classify.binary.generic.GenericBinaryClassificationHypermodel}. Workflow composer and
 * result builder are defined in {@link BaseMultiClassClassificationHypermodel}.
 * <p>
 * It is possible to reuse configuration for concrete multi class classification hypermodel like marketing classification model,
 * process operation classification model, etc.
 */
@ModelDescription(
        code = "generic-multi-class-classification",
        title = "Generic Multi Class Classification",
        description = "Generic Multi Class Classification",
        version = "${project.version}",
        type = ModelType.CLASSIFICATION
)
@TrainingSetRequirements(minDocs = 1000, deltaDocs = 100)
@HypermodelConfiguration(GenericMultiClassificationHypermodelConfiguration.class)
public class GenericMultiClassificationHypermodel extends BaseMultiClassClassificationHypermodel {
}
