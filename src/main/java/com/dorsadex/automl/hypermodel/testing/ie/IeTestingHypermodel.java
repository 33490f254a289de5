/*
 * Declares the information-extraction test model. Its annotations bind the IE training composer,
 * the configuration class and the capabilities, with no code of its own.
 */
package com.dorsadex.automl.hypermodel.testing.ie;

import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

/**
 * It has only the implicit no-argument constructor, which the base processor relies on when
 * hyperModelClass names this class.
 */
@ModelDescription(code = "ie-testing-model",
        title = "Information Extraction - AQA testing model",
        description = "Information Extraction - AQA testing model - Search Engine 2.0",
        version = "${project.version}",
        type = ModelType.IE)
@WorkflowComposer(IeTestingComposer.class)
@HypermodelConfiguration(IeTestingModelConfiguration.class)
@Capabilities({Capability.SEARCH_ENGINE_2_0, Capability.RETRAINING})
public class IeTestingHypermodel extends Hypermodel {
}
