/*
 * Feature-extraction task that overrides the superclass factory so extraction runs through a
 * FastClassificationFeatureExtractionProcessor. That processor is configured from two extra
 * parameters, the feature registry folder and the feature config folder, plus values held by the
 * superclass. The Descriptor adds setters for the two extra parameters on top of the parent
 * descriptor.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.automl.fe.annotator.FastClassificationFeatureExtractionProcessor;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;

import java.util.Map;

public class FastFeatureExtractClassificationTask extends FeatureExtractClassificationTask {
  private static final String PARAM_FE_REGISTRY_PATH = "feRegistryFolder";

  @Parameter(PARAM_FE_REGISTRY_PATH)
  private String feComponentRegistryPath;

  @Parameter("feConfigFolder")
  private String feConfigFolder;

  /**
   * Timeouts here do not interrupt extraction. Results go to the inherited outputFolder under
   * executionName and are compressed when compressFeatures is set.
   */
  @Override
  protected AutoMLProcessor createFeatureExtractionProcessor(Map<String, Object> configuration) {
    return new FastClassificationFeatureExtractionProcessor.Builder()
        .languageModelFolder(languageModelFolder)
        .feConfigFolder(feConfigFolder)
        .feRegistryFolder(feComponentRegistryPath)
        .feResultFolder(outputFolder)
        .executionName(executionName)
        .compressFeatures(compressFeatures)
        .feTimeLimit(featureExtractorTimeLimit)
        .numOfTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
        .interruptOnTimeout(false)
        .build();
  }

  public static class Descriptor extends FeatureExtractClassificationTask.Descriptor<FastFeatureExtractClassificationTask> {

    public Descriptor() {
      super(FastFeatureExtractClassificationTask.class);
    }

    /**
     * The value is stored under "feRegistryFolder", the key that feComponentRegistryPath is
     * injected from.
     */
    public Descriptor feComponentRegistryPath(String value) {
      return (Descriptor) parameter(PARAM_FE_REGISTRY_PATH, value);
    }

    public Descriptor feConfigFolder(String value) {
      return (Descriptor) parameter("feConfigFolder", value);
    }
  }
}
