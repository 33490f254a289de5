/*
 * Builds a pipeline that merges feature files from featuresDir into the model folder, converts
 * them to the trainer's input format and trains the model. The steps share modelDir and run in
 * that order, each consuming the previous step's output, driven by a reader that supplies one CAS.
 * The converter comes from the ML configuration when one exists, with a LibLinear conversion used
 * otherwise.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.nlp.uima.api.aggregator.UnifiedFeatureFilesAggregator;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.liblinear.ConvertJSON2LibLinearAnnotator;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.SingleCasReader;
import com.dorsadex.nlp.uima.train.SingleCasTrainLauncher;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;

import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;

/**
 * Builds pipeline that aggregates collected features, converts them
 * and trains the model
 *
 */
public class DocumentClassificationTrainPipeline implements IPipelineBuilder {

  public static final String PARAM_MODEL_FOLDER = "modelFolder";
  public static final String PARAM_EXPERIMENT_ID = "experimentId";
  public static final String PARAM_FEATURES_DIR = "featuresDir";

  @Override
  public IPipeline buildPipeline(Map<String, Object> params) throws Exception {

    String modelDir = (String) params.get(PARAM_MODEL_FOLDER);
    String featuresDir = (String) params.get(PARAM_FEATURES_DIR);

    Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);

    // trainingArguments must be present, since toArray is called on it below with no null check.
    List<String> trainParams = (List<String>) configuration.get("trainingArguments");

    IMlConfig mlConfig = ModelConfigurationUtils.getMlConfig(configuration);
    // The preferred order is written into the configuration map before the converter is built, so
    // the converter receives it through that map.
    String preferredClassOrder = ModelConfigurationUtils.getPreferredClassOrder(configuration);
    configuration.put("preferredOutcomesOrder", preferredClassOrder);
    // Without an ML configuration the converter falls back to the LibLinear conversion, which
    // takes only the model folder.
    AnalysisEngineDescription featureConverter = mlConfig != null
        ? mlConfig.getFeatureConverter(modelDir, configuration)
        :
        ConvertJSON2LibLinearAnnotator.getDescription(modelDir);

    // Component order matters: conversion reads the aggregated files and training reads the
    // converted ones.
    return new CustomWorkflowPipeline("Binary Classification Train pipeline")
        .setCollectionReader(SingleCasReader.getReaderDescription())
        .addComponent("Aggregate FE",
            UnifiedFeatureFilesAggregator.getDescription(featuresDir, modelDir))
        .addComponent("Convert FE",
            featureConverter)
        .addComponent("Train", SingleCasTrainLauncher.getDescription(modelDir, trainParams.toArray(new String[trainParams.size()])));
  }

  public static class Descriptor extends PipelineDescriptor<DocumentClassificationTrainPipeline> {
    public Descriptor() {
      super(null);
    }

    public Descriptor(String name) {
      super(DocumentClassificationTrainPipeline.class, name);
    }

    @Override
    public Descriptor addParam(String name, String value) {
      return (Descriptor) super.addParam(name, value);
    }
  }
}
