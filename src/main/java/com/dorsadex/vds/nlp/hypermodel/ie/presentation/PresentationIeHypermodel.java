/*
 * Declares the presentation information-extraction hypermodel: its metadata, configuration class
 * and retraining capability come from annotations, and because the class body is empty, all
 * behaviour is inherited from BaseIeHypermodel.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.presentation;

import com.dorsadex.automl.hypermodel.ie.BaseIeHypermodel;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

/**
 * Type IE marks this as an information-extraction model, and its components come from the beans in
 * PresentationIeHypermodelConfiguration.
 */
@ModelDescription(
        code = "presentation-information-extraction",
        title = "Presentation Information Extraction",
        description = "Presentation Information Extraction",
        version = "${project.version}",
        type = ModelType.IE)

@HypermodelConfiguration(PresentationIeHypermodelConfiguration.class)
@Capabilities({Capability.RETRAINING})
public class PresentationIeHypermodel extends BaseIeHypermodel {


}
