/*
 * Runs the wrapped pipeline and then writes the set of feature hashes kept by the feature filter
 * to a file. The filter result is looked up by execution name, defaulting to "default", which
 * should match the featureExecutionName the feature-extraction pipeline was given so the lookup
 * finds that run's features.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.filter.FeaturesFilterExecutorManager;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.task.pipeline.PipelineWrapperTask;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.nio.file.Paths;
import java.util.Set;

public class WriteClassificationFeaturesPipelineWrapperTask extends PipelineWrapperTask {

  public static final String PARAM_FILTERED_FEATURES_FILE = "frequentFeaturesFile";
  public static final String PARAM_FEATURE_EXECUTION_NAME = "featureExecutionName";

  private static final String DEFAULT_FOLD_NUMBER = "default";

  @Override
  public void execute() {
    // The pipeline must finish first, since the filtered features are read only afterwards.
    super.execute();
    // get filtered features and write to file
    String filteredFeaturesFile = (String) params.get(PARAM_FILTERED_FEATURES_FILE);
    // Any value is turned into a string, so a non-string name still works as the lookup key.
    String executionName = params.getOrDefault(PARAM_FEATURE_EXECUTION_NAME, DEFAULT_FOLD_NUMBER).toString();
    Set<Long> filteredFeatures = FeaturesFilterExecutorManager.getFilteredFeatures(executionName);
    // frequentFeaturesFile must be set; Paths.get throws on a null path.
    FeatureExtractorHashUtils.writeFeatureHashes(filteredFeatures, Paths.get(filteredFeaturesFile));
  }

  public static class Descriptor extends TaskDescriptor<WriteClassificationFeaturesPipelineWrapperTask> {

    public Descriptor() {
      super(WriteClassificationFeaturesPipelineWrapperTask.class);
    }

    @Override
    public Descriptor parameter(String name, Object value) {
      return (Descriptor) super.parameter(name, value);
    }

    public Descriptor pipelineDescriptor(PipelineDescriptor pipelineDescriptor) {
      return parameter("pipelineDescriptor", pipelineDescriptor);
    }

    /**
     * Stored under the key threadsNum.
     */
    public Descriptor threadsNumber(Integer value) {
      return parameter("threadsNum", value);
    }
  }
}
