/*
 * Reuses the classification feature-extraction pipeline unchanged except that the
 * feature-extraction engine is always FastClassificationExtractionAnnotator, whatever the
 * configuration names. Its Descriptor adds setters for the registry folder, config folder and
 * frequency threshold.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.automl.fe.annotator.FastClassificationExtractionAnnotator;

import java.util.Map;

import org.apache.uima.analysis_component.AnalysisComponent;

/**
 * Builds pipeline that runs fast feature extractors
 */
public class FastClassificationFePipeline extends DocumentClassificationFePipeline {

  /**
   * Same strings as the parent's public keys, so values set here are read by the inherited
   * buildPipeline.
   */
  private static final String PARAM_FE_CONFIG_FOLDER = "feConfigFolder";
  private static final String PARAM_FE_REGISTRY_PATH = "feRegistryFolder";

  /**
   * Ignores configuration, so featureExtractorAnnotatorClass need not be set for this pipeline.
   */
  @Override
  protected Class<? extends AnalysisComponent> getFeAnnotatorClass(Map<String, Object> configuration) {
    return FastClassificationExtractionAnnotator.class;
  }

  public static class Descriptor extends DocumentClassificationFePipeline.Descriptor {

    public Descriptor() {
      super(null);
    }

    public Descriptor(String name) {
      super(FastClassificationFePipeline.class, name);
    }

    @Override
    public FastClassificationFePipeline.Descriptor addParam(String name, String value) {
      return (FastClassificationFePipeline.Descriptor) super.addParam(name, value);
    }

    public FastClassificationFePipeline.Descriptor feConfigFolder(String feConfigFolder) {
      return addParam(PARAM_FE_CONFIG_FOLDER, feConfigFolder);
    }

    public FastClassificationFePipeline.Descriptor feComponentRegistryPath(String value) {
      return addParam(PARAM_FE_REGISTRY_PATH, value);
    }

    /**
     * Passed as a string; buildPipeline parses it as an integer and uses 10 when it is absent or
     * not a number.
     */
    public FastClassificationFePipeline.Descriptor minFeaturesFrequency(String minFrequency) {
      return addParam("minFeaturesFrequency", minFrequency);
    }
  }

}
