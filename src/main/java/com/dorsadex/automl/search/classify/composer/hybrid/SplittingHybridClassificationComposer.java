/*
 * Composes a hybrid training workflow. It resolves the hypermodel's fixed configuration for the
 * current params and reads a bucket size and a sub-model class from its pipeline parameters. These
 * values feed one task that splits the training set by frequency and saves a hybrid configuration
 * under output/. A model-info printing task is registered after it.
 */
package com.dorsadex.automl.search.classify.composer.hybrid;

import com.dorsadex.automl.search.hybrid.SplitTrainingSetByFrequencyAndSaveHybridConfigurationTask;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.vds.composer.TrainingWorkflowComposer;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.nlp.component.util.ParameterUtils;

import java.util.Map;

@Capabilities(Capability.HYBRID)
public class SplittingHybridClassificationComposer extends TrainingWorkflowComposer {

  protected void mainFlow() throws Exception {
    // hypermodel and params are inherited from TrainingWorkflowComposer.
    ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);
    Map<String, Object> pipelineParams = fixedConfigurationData.getPipelineConfiguration().getParameters();
    int bucketSize = ParameterUtils.getParameterAsType(pipelineParams, "defaultHybridBucketSize", Integer.class);
    // Class.class is used because a generic class literal cannot be written, so the result is
    // assigned to Class<Hypermodel> unchecked.
    Class<Hypermodel> hybridSubModelClass = ParameterUtils.getParameterAsType(pipelineParams, "defaultHybridSubModelClass", Class.class);

    // goldColumn(1) uses the same label column index as goldIndex(1) in the split tasks of the
    // classification composers.
    addTask("Split by Frequency and Save Hybrid Configuration",
        new SplitTrainingSetByFrequencyAndSaveHybridConfigurationTask.Descriptor()
            .bucketSize(bucketSize)
            .inputPath("${workingFolder}input/training-set/")
            .outputPath("${workingFolder}output/")
            .hybridSubModelClass(hybridSubModelClass)
            .rootDir("${workingFolder}")
            .goldColumn(1));

    addTask("Print model info", StandardTasks.Model.printInfo());
  }
}
