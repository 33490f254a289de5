/*
 * Registers a multi-class classification model under the code
 * presentation-company-classification-model, with its version taken from the project.version
 * placeholder. The class adds no members, so its behavior comes from the base multi-class
 * hypermodel, and the configuration class named in the annotation supplies its parser, annotators,
 * feature extractors and classifier.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.multi.presentation;

import com.dorsadex.vds.nlp.hypermodel.classify.multi.BaseMultiClassClassificationHypermodel;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.TrainingSetRequirements;

@ModelDescription(code = "presentation-company-classification-model",
        title = "Presentation Company Classification",
        description = "Presentation Company Classification",
        version = "${project.version}",
        type = ModelType.CLASSIFICATION)
@TrainingSetRequirements(deltaDocs = 20, minDocs = 20)
@HypermodelConfiguration(PresentationCompanyClassifyHypermodelConfiguration.class)
public class PresentationCompanyClassificationHypermodel extends BaseMultiClassClassificationHypermodel {

}
