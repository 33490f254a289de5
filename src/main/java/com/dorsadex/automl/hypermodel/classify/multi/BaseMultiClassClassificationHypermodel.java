/*
 * Abstract base for multi-class hypermodels that fixes the multi-class composer, the two
 * sensitivity tasks and the SENSITIVITY_ANALYSIS capability. Being abstract it cannot be
 * instantiated, so a concrete subclass adds the description, configuration and training
 * requirements.
 */
package com.dorsadex.automl.hypermodel.classify.multi;

import com.dorsadex.automl.search.classify.composer.multi.MultiClassClassificationSe20Composer;
import com.dorsadex.automl.search.sensitivity.ClassificationSensitivityStatisticsCalculationTask;
import com.dorsadex.automl.search.sensitivity.SensitivityExperimentsGenerationTask;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.model.description.SensitivityExperimentsBuildTask;
import com.dorsadex.vds.nlp.model.description.SensitivityStatisticsBuildTask;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;

@WorkflowComposer(MultiClassClassificationSe20Composer.class)
@SensitivityExperimentsBuildTask(SensitivityExperimentsGenerationTask.class)
@SensitivityStatisticsBuildTask(ClassificationSensitivityStatisticsCalculationTask.class)
@Capabilities(Capability.SENSITIVITY_ANALYSIS)
public abstract class BaseMultiClassClassificationHypermodel extends Hypermodel {

}
