/*
 * Builds a one-step training pipeline: a single-CAS reader feeds an annotator that trains TF-IDF
 * language models from instance files under the input folder. An optional minimum document-feature
 * frequency is passed through to that training.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.tfidf;

import com.dorsadex.nlp.uima.pipeline.ontologyClassifier.TrainAllTfIdfModelsAnnotator;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.SingleCasReader;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;

import java.util.Map;

public class TrainLanguageModelPipeline implements IPipelineBuilder {

    public static final String PARAM_INPUT_DIR = "inputFolder";
    public static final String PARAM_MIN_DOC_FEATURE_FREQUENCY = "minDocFeatureFrequency";

    @Override
    public IPipeline buildPipeline(Map<String, Object> params) throws Exception {
        final String inputDir = (String) params.get(PARAM_INPUT_DIR);
        
        final String minFrequencyParam = (String) params.get(PARAM_MIN_DOC_FEATURE_FREQUENCY);
        // An absent parameter passes null on to the annotator, while a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        final Integer minDocFrequency = (minFrequencyParam != null) ? Integer.valueOf(minFrequencyParam) : null;
        
        // Plain concatenation, so inputFolder must end with a separator: "/data/" gives
        // "/data/instances/".
        final String instancesDir = inputDir + "instances/";

        final CustomWorkflowPipeline pipeline = new CustomWorkflowPipeline("Train Tfidf Language Model");
        pipeline.setCollectionReader(SingleCasReader.getReaderDescription());
        pipeline.addComponent(TrainAllTfIdfModelsAnnotator.getDescriptionForMultiFile(instancesDir, inputDir, false, minDocFrequency));

        return pipeline;
    }

    /**
     * Registers this builder with an optional display name; the no-argument form passes a null
     * name.
     */
    public static class Descriptor extends PipelineDescriptor<TrainLanguageModelPipeline> {
        public Descriptor() {
            this(null);
        }

        public Descriptor(String name) {
            super(TrainLanguageModelPipeline.class, name);
        }
    }
}
