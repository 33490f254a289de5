/*
 * Declares the concrete multi-class classification hypermodel through annotations on an empty
 * class that extends the multi-class base. It adds the model description, the training-set
 * requirements, the configuration class and two capabilities.
 */
package com.dorsadex.automl.hypermodel.classify.multi;

import com.dorsadex.automl.search.classify.composer.multi.MultiClassClassificationSe20Composer;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.TrainingSetRequirements;

@ModelDescription(
    code = "multi-class-classification-generic-se-20",
    title = "Multi Class Classification - Generic - Search Engine 2.0",
    description = "Multi Class Classification - Generic - Search Engine 2.0",
    version = "${project.version}",
    type = ModelType.CLASSIFICATION)
@WorkflowComposer(MultiClassClassificationSe20Composer.class)
@TrainingSetRequirements(minDocs = 1000, deltaDocs = 100)
@HypermodelConfiguration(GenericMultiClassificationHypermodelConfiguration.class)
@Capabilities({Capability.SEARCH_ENGINE_2_0,
               Capability.RETRAINING})
public class MultiClassClassificationGenericSe20Hypermodel extends BaseMultiClassClassificationHypermodel {
}
