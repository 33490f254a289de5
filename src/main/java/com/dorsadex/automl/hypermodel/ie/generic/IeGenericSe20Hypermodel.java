/*
 * Declares an information-extraction model that adds no code of its own and inherits all behavior
 * from GenericIeHypermodel. Its annotations supply the model's code, title, description and IE
 * type. They also select IeSe20Composer to build the workflow and GenericIeHypermodelConfiguration
 * for its settings, and they mark it with the search engine 2.0 capability.
 */
package com.dorsadex.automl.hypermodel.ie.generic;

import com.dorsadex.automl.search.ie.composer.IeSe20Composer;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.vds.nlp.hypermodel.ie.generic.GenericIeHypermodel;
import com.dorsadex.vds.nlp.hypermodel.ie.generic.config.GenericIeHypermodelConfiguration;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

/**
 * The version field holds the literal text ${project.version}, not a fixed number, so this code
 * does not pin a version.
 */
@ModelDescription(
        code = "information-extraction-generic-se-20",
        title = "Information Extraction - Generic - Search Engine 2.0",
        description = "Information Extraction - Generic - Search Engine 2.0 using auto generated FE in categories",
        version = "${project.version}",
        type = ModelType.IE
)
@WorkflowComposer(IeSe20Composer.class)
@HypermodelConfiguration(GenericIeHypermodelConfiguration.class)
@Capabilities(Capability.SEARCH_ENGINE_2_0)
public class IeGenericSe20Hypermodel extends GenericIeHypermodel {
}
