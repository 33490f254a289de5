package com.dorsadex.vds.nlp.hypermodel.ie;

import com.dorsadex.nlp.uima.result.builders.SimpleViewFinalResultsBuilder;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.composer.model.ie.MultiModelIeComposer;
import com.dorsadex.vds.nlp.model.description.ResultBuilder;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.TrainingSetRequirements;

/**
 * Subclasses inherit the multi-model composer, the simple-view result builder and a 10-document
 * training minimum and delta.
 */
@WorkflowComposer(MultiModelIeComposer.class)
@ResultBuilder(SimpleViewFinalResultsBuilder.class)
@TrainingSetRequirements(deltaDocs = 10, minDocs = 10)
public abstract class BaseIeHypermodel extends Hypermodel {
}
