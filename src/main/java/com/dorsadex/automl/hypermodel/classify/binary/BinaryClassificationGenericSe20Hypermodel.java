/*
 * Declares the binary classification hypermodel entirely through annotations on an empty class. It
 * names a workflow composer, two sensitivity tasks, a configuration class and three capabilities.
 * Its code string is the execution id of the binary training runner and the model path segment of
 * the binary extract runner.
 */
package com.dorsadex.automl.hypermodel.classify.binary;

import com.dorsadex.automl.search.classify.composer.binary.BinaryClassificationSe20Composer;
import com.dorsadex.automl.search.sensitivity.ClassificationSensitivityStatisticsCalculationTask;
import com.dorsadex.automl.search.sensitivity.SensitivityExperimentsGenerationTask;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.model.description.SensitivityExperimentsBuildTask;
import com.dorsadex.vds.nlp.model.description.SensitivityStatisticsBuildTask;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.TrainingSetRequirements;

/**
 * The sensitivity task annotations pair with the SENSITIVITY_ANALYSIS capability listed below. The
 * training set needs at least 1000 documents (minDocs), and deltaDocs is set to 100.
 */
@ModelDescription(
    code = "binary-classification-generic-se-20",
    title = "Binary Classification - Generic - Search Engine 2.0",
    description =
        "Binary Classification - Generic - Search Engine 2.0 Only Works On Two Classes",
    version = "${project.version}",
    type = ModelType.CLASSIFICATION)
@WorkflowComposer(BinaryClassificationSe20Composer.class)
@SensitivityExperimentsBuildTask(SensitivityExperimentsGenerationTask.class)
@SensitivityStatisticsBuildTask(ClassificationSensitivityStatisticsCalculationTask.class)
@TrainingSetRequirements(minDocs = 1000, deltaDocs = 100)
@HypermodelConfiguration(GenericBinaryClassificationHypermodelConfiguration.class)
@Capabilities({Capability.SEARCH_ENGINE_2_0,
               Capability.RETRAINING,
               Capability.SENSITIVITY_ANALYSIS})
public class BinaryClassificationGenericSe20Hypermodel extends Hypermodel {
}
