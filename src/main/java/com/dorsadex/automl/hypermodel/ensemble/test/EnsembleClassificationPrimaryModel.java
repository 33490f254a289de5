/*
 * Registers the primary model of the ensemble under the code
 * ensemble-multi-classification-primary. Unlike the two children, it extends
 * BaseMultiClassClassificationHypermodel rather than the Search Engine 2.0 variant. It also names
 * EnsemblePrimaryClassificationComposer as its workflow composer and carries the ENSEMBLE
 * capability instead of SEARCH_ENGINE_2_0. Its classifier and extra parameters come from
 * EnsemblePrimaryClassificationConfiguration.
 */
package com.dorsadex.automl.hypermodel.ensemble.test;

import com.dorsadex.automl.hypermodel.classify.multi.BaseMultiClassClassificationHypermodel;
import com.dorsadex.automl.hypermodel.ensemble.test.configuration.EnsemblePrimaryClassificationConfiguration;
import com.dorsadex.nlp.uima.workflow.ensemble.composer.EnsemblePrimaryClassificationComposer;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

@ModelDescription(
        code = "ensemble-multi-classification-primary",
        title = "Multi Class Classification - Generic - Search Engine 2.0",
        description = "Multi Class Classification - Generic - Search Engine 2.0",
        version = "${project.version}",
        type = ModelType.CLASSIFICATION
)
@WorkflowComposer(EnsemblePrimaryClassificationComposer.class)
@HypermodelConfiguration(
        value = EnsemblePrimaryClassificationConfiguration.class
)
@Capabilities(
        value = {
                Capability.ENSEMBLE
        }
)
public class EnsembleClassificationPrimaryModel extends BaseMultiClassClassificationHypermodel {
}
