package com.dorsadex.vds.nlp.hypermodel.ie;

import com.dorsadex.automl.search.ie.composer.IeSe20Composer;
import com.dorsadex.nlp.uima.result.builders.SimpleViewFinalResultsBuilder;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.model.description.ResultBuilder;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.TrainingSetRequirements;

/**
 * Subclasses inherit the SE 2.0 IE composer (MultiModelIeComposer, another version's composer, is
 * not built), the simple-view result builder and a 10-document
 * training minimum and delta.
 */
@WorkflowComposer(IeSe20Composer.class)
@ResultBuilder(SimpleViewFinalResultsBuilder.class)
@TrainingSetRequirements(deltaDocs = 10, minDocs = 10)
public abstract class BaseIeHypermodel extends Hypermodel {
}
