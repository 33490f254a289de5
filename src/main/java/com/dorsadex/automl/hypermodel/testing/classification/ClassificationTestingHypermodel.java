/*
 * Declares the classification test model. Its annotations link it to its training composer, its
 * configuration class and its capabilities, and the class body adds nothing.
 */
package com.dorsadex.automl.hypermodel.testing.classification;

import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

/**
 * Uses the implicit no-argument constructor. If this class is named by the hyperModelClass
 * parameter, the base processor creates it through `getDeclaredConstructor()`, so adding a
 * constructor with arguments would break `init`.
 */
@ModelDescription(code = "classification-testing-model",
        title = "Multi Class Classification - AQA testing model",
        description = "Multi Class Classification - AQA testing model - Search Engine 2.0",
        version = "${project.version}",
        type = ModelType.CLASSIFICATION)
@WorkflowComposer(ClassificationTestingComposer.class)
@HypermodelConfiguration(ClassificationTestingModelConfiguration.class)
@Capabilities({Capability.SEARCH_ENGINE_2_0, Capability.RETRAINING})
public class ClassificationTestingHypermodel extends Hypermodel {
}
