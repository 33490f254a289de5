/*
 * Sets the evaluation scheme for classification models, which uses 3-fold cross-validation for
 * both pre-evaluation and final evaluation.
 */
package com.dorsadex.vds.nlp.hypermodel.classify;

import com.dorsadex.nlp.uima.workflow.model.configuration.CvEvaluationTechnique;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;

@ModelConfiguration
public class GenericClassificationPipelineConfiguration {

    @Named("pipelineConfiguration")
    public PipelineConfiguration pipelineConfiguration() {
        // The fold count appears twice, inside each CvEvaluationTechnique and again as
        // fullEvalNumFolds and preEvalNumFolds, so changing one without its pair leaves them
        // disagreeing.
        return new PipelineConfiguration.Builder()
                .parameter("preEvalTechnique", new CvEvaluationTechnique(3))
                .parameter("evalTechnique", new CvEvaluationTechnique(3))
                .parameter("fullEvalNumFolds", 3)
                .parameter("preEvalNumFolds", 3)
                .parameter("useFullTrainSetForPreeval", true)
                .build();
    }

}
