/*
 * Runs a wrapped pipeline task and then saves the feature hashes that
 * FeaturesFilterExecutorManager reports for one sub-model. The lookup is made only after
 * super.execute returns, so it follows the wrapped pipeline run. The hashes go to the file path
 * given under "frequentFeaturesFile".
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.filter.FeaturesFilterExecutorManager;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.task.pipeline.PipelineWrapperTask;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.nio.file.Paths;
import java.util.Set;

public class WriteIeFeaturesPipelineWrapperTask extends PipelineWrapperTask {
  public static final String PARAM_FILTERED_FEATURES_FILE = "frequentFeaturesFile";
  public static final String SUB_MODEL_NAME = "subModel";

  @Override
  public void execute() {
    super.execute();
    String subModelName = (String) params.get(SUB_MODEL_NAME);
    String filteredFeaturesFile = (String) params.get(PARAM_FILTERED_FEATURES_FILE);

    // The sub-model name from params selects which filtered feature set is fetched.
    Set<Long> filteredFeatures = FeaturesFilterExecutorManager.getFilteredFeatures(subModelName);

    FeatureExtractorHashUtils.writeFeatureHashes(filteredFeatures, Paths.get(filteredFeaturesFile));
  }

  public static class Descriptor extends TaskDescriptor<WriteIeFeaturesPipelineWrapperTask> {
    public Descriptor() {
      super(WriteIeFeaturesPipelineWrapperTask.class);
    }

    @Override
    public Descriptor parameter(String name, Object value) {
      return (Descriptor) super.parameter(name, value);
    }

    /**
     * Stored under "pipelineDescriptor" in the task parameters, which execute passes on to the
     * wrapped pipeline through the parent class.
     */
    public Descriptor pipelineDescriptor(PipelineDescriptor pipelineDescriptor) {
      return parameter("pipelineDescriptor", pipelineDescriptor);
    }

    public Descriptor threadsNumber(Integer value) {
      return parameter("threadsNum", value);
    }
  }
}
