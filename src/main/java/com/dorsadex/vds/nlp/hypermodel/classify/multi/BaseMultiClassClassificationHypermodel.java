package com.dorsadex.vds.nlp.hypermodel.classify.multi;

import com.dorsadex.nlp.uima.result.builders.SimpleViewFinalResultsBuilder;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.automl.search.classify.composer.multi.MultiClassClassificationSe20Composer;
import com.dorsadex.vds.nlp.model.description.ResultBuilder;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;

/**
 * Base class for multiclass classification hypermodels.
 * Define workflow composer and the results view builders.
 */
@WorkflowComposer(MultiClassClassificationSe20Composer.class)
@ResultBuilder(SimpleViewFinalResultsBuilder.class)
public abstract class BaseMultiClassClassificationHypermodel extends Hypermodel {
}
