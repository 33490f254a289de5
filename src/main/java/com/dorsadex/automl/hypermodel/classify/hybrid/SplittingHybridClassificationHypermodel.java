/*
 * Declares the splitting hybrid classification hypermodel through annotations on an empty class.
 * It is defined by its composer, its configuration class and its HYBRID and GROUPING capabilities.
 * Unlike the generic binary and multi-class hypermodels, it declares no TrainingSetRequirements,
 * no sensitivity tasks and no SEARCH_ENGINE_2_0 capability.
 */
package com.dorsadex.automl.hypermodel.classify.hybrid;

import com.dorsadex.automl.search.classify.composer.hybrid.SplittingHybridClassificationComposer;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

@ModelDescription(
    code = "splitting-hybrid-classification",
    title = "Splitting Hybrid Classification Model",
    description = "Hybrid classification model with splitting into buckets",
    version = "${project.version}",
    type = ModelType.CLASSIFICATION)
@WorkflowComposer(SplittingHybridClassificationComposer.class)
@HypermodelConfiguration(SplittingHybridClassificationConfiguration.class)
@Capabilities({Capability.HYBRID, Capability.GROUPING})
public class SplittingHybridClassificationHypermodel extends Hypermodel {


}
