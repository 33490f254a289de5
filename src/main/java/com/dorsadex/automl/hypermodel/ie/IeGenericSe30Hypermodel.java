/*
 * Declares the SE 3.0 generic information-extraction hypermodel with code
 * "information-extraction-generic-se-30" and model type IE. Compared with the SE 2.0 model, it
 * names IeSe30Composer, GenericIeSe30HypermodelConfiguration and the SEARCH_ENGINE_3_0 capability,
 * while keeping RETRAINING.
 */
package com.dorsadex.automl.hypermodel.ie;

import com.dorsadex.automl.search.ie.composer.IeSe30Composer;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.vds.nlp.hypermodel.ie.generic.config.GenericIeSe30HypermodelConfiguration;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

@ModelDescription(
        code = "information-extraction-generic-se-30",
        title = "Information Extraction - Generic - Search Engine 3.0",
        description = "Information Extraction - Generic - Search Engine 3.0 using auto generated FE in categories",
        version = "${project.version}",
        type = ModelType.IE
)
@WorkflowComposer(IeSe30Composer.class)
@HypermodelConfiguration(GenericIeSe30HypermodelConfiguration.class)
@Capabilities({Capability.SEARCH_ENGINE_3_0, Capability.RETRAINING})
public class IeGenericSe30Hypermodel extends BaseIeHypermodel {}
