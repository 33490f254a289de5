package com.dorsadex.automl.hypermodel.classify.multi.presentation;

import com.dorsadex.automl.hypermodel.classify.multi.BaseMultiClassClassificationHypermodel;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.TrainingSetRequirements;

/**
 * Hypermodel which classifies presentations by company
 */
@ModelDescription(
    code = "presentation-company-classification-model",
    title = "Presentation Company Classification",
    description = "Presentation Company Classification",
    version = "${project.version}",
    type = ModelType.CLASSIFICATION
)
@TrainingSetRequirements(deltaDocs = 20, minDocs = 20)
@HypermodelConfiguration(
    // This is the only configuration listed, and it brings in the pipeline parameters through its
    // own @Import. RETRAINING is declared here but not on the resource provider hypermodel.
    PresentationCompanyClassifyHypermodelConfiguration.class
)
@Capabilities({Capability.RETRAINING})
public class PresentationCompanyClassificationHypermodel extends BaseMultiClassClassificationHypermodel {

}
