/*
 * Registers the hypermodel with code "aggregation-hybrid-model" and the HYBRID capability. All of
 * its behaviour is wired through annotations: an empty training composer and a configuration that
 * selects the aggregation extraction processor.
 */
package com.dorsadex.automl.hypermodel.hybrid;

import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

@ModelDescription(code = "aggregation-hybrid-model", title = "Aggregation hybrid model", description = "Aggregation result from hybrid models", version = "${project.version}")
@WorkflowComposer(AggregationHybridModelComposer.class)
@HypermodelConfiguration(AggregationHybridModelConfiguration.class)
@Capabilities(Capability.HYBRID)
public class AggregationHybridModel extends Hypermodel {

}
