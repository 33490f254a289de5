/*
 * Training composer whose main flow is empty and adds no steps of its own.
 */
package com.dorsadex.automl.hypermodel.hybrid;

import com.dorsadex.vds.composer.TrainingWorkflowComposer;

public class AggregationHybridModelComposer extends TrainingWorkflowComposer {

    @Override
    protected void mainFlow() throws Exception {
    }
}
