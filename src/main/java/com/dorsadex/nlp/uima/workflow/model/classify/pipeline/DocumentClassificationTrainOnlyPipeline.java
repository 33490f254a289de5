/*
 * Builds a pipeline that only trains a model from features already in place: a reader supplying a
 * single CAS drives one training step. The training arguments come from the experiment
 * configuration, choosing a balanced set when rebalancing is requested and such a set exists.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.SingleCasReader;
import com.dorsadex.nlp.uima.train.SingleCasTrainLauncher;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds pipeline that only executes model training
 */
public class DocumentClassificationTrainOnlyPipeline implements IPipelineBuilder {

  public static final String PARAM_MODEL_FOLDER = "modelFolder";
  public static final String PARAM_EXPERIMENT_ID = "experimentId";

  @Override
  public IPipeline buildPipeline(Map<String, Object> params) throws Exception {

    String modelDir = (String) params.get(PARAM_MODEL_FOLDER);

    Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);

    // Balanced arguments are used only when rebalanceTrainingSet is true and
    // balancedTrainingArguments is present; otherwise trainingArguments is used, e.g. rebalancing
    // on without the balanced key still uses trainingArguments.
    List<String> trainParams = ((Boolean) configuration.getOrDefault("rebalanceTrainingSet", Boolean.FALSE)
        && configuration.containsKey("balancedTrainingArguments"))
        ? (List<String>) configuration.get("balancedTrainingArguments")
        : (List<String>) configuration.get("trainingArguments");

    // Missing arguments mean training runs with an empty argument array.
    if (trainParams == null) {
      trainParams = new ArrayList<>();
    }

    return new CustomWorkflowPipeline("Binary Classification Train pipeline")
        // empty collection reader
        .setCollectionReader(SingleCasReader.getReaderDescription())
        .addComponent("Train", SingleCasTrainLauncher.getDescription(modelDir, trainParams.toArray(new String[trainParams.size()])));
  }

  public static class Descriptor extends PipelineDescriptor<DocumentClassificationTrainOnlyPipeline> {
    public Descriptor() {
      super(null);
    }

    public Descriptor(String name) {
      super(DocumentClassificationTrainOnlyPipeline.class, name);
    }

    @Override
    public Descriptor addParam(String name, String value) {
      return (Descriptor) super.addParam(name, value);
    }
  }
}
