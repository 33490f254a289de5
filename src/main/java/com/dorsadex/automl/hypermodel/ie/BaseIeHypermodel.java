/*
 * Abstract base for the information-extraction hypermodels. It carries their shared annotations:
 * the SE 2.0 composer, the sensitivity experiment generation and statistics tasks, the
 * SENSITIVITY_ANALYSIS capability, and training-set requirements of minDocs 10 and deltaDocs 10.
 * Its subclasses restate their own WorkflowComposer and Capabilities annotations.
 */
package com.dorsadex.automl.hypermodel.ie;

import com.dorsadex.automl.search.ie.composer.IeSe20Composer;
import com.dorsadex.automl.search.sensitivity.IeSensitivityStatisticsCalculationTask;
import com.dorsadex.automl.search.sensitivity.SensitivityExperimentsGenerationTask;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.model.description.SensitivityExperimentsBuildTask;
import com.dorsadex.vds.nlp.model.description.SensitivityStatisticsBuildTask;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.TrainingSetRequirements;

@WorkflowComposer(IeSe20Composer.class)
@SensitivityExperimentsBuildTask(SensitivityExperimentsGenerationTask.class)
@SensitivityStatisticsBuildTask(IeSensitivityStatisticsCalculationTask.class)
@TrainingSetRequirements(deltaDocs = 10, minDocs = 10)
@Capabilities(Capability.SENSITIVITY_ANALYSIS)
public abstract class BaseIeHypermodel extends Hypermodel {}
