/*
 * Collects a collection reader and an ordered set of analysis engines through chainable methods
 * that each return the same instance. On request it turns the engines into one aggregate
 * description. Components run in the order they were added, and getPipeline reflects everything
 * added up to that call.
 */
package com.dorsadex.nlp.uima.pipeline.workflow;

import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;

import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.fit.factory.AggregateBuilder;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Pipeline builder for custom/user defined workflows/pipelines
 */
public class CustomWorkflowPipeline extends BasePipeline {
    /**
     * Null until setCollectionReader is called; getCollectionReader returns it unchanged.
     */
    private CollectionReaderDescription collectionReader;
    private AggregateBuilder aggregate = new AggregateBuilder();

    public CustomWorkflowPipeline(String name) {
        super(name);
    }

    public CustomWorkflowPipeline setCollectionReader(CollectionReaderDescription descriptor) {
        collectionReader = descriptor;
        return this;
    }

    public CustomWorkflowPipeline addComponent(AnalysisEngineDescription descriptor) {
        aggregate.add(descriptor);
        return this;
    }

    public CustomWorkflowPipeline addComponent(String name, AnalysisEngineDescription description) {
        aggregate.add(name, description);
        return this;
    }

    /**
     * Uses the builder's own name as the component name and builds right away, so a build failure
     * surfaces here as ResourceInitializationException.
     */
    public CustomWorkflowPipeline addComponent(DescriptionBuilder builder) throws ResourceInitializationException {
        aggregate.add(builder.getName(), builder.build());
        return this;
    }

    public CustomWorkflowPipeline addComponent(String name, DescriptionBuilder builder) throws ResourceInitializationException {
        aggregate.add(name, builder.build());
        return this;
    }

    /**
     * parameters go to AggregateBuilder.add as view names, given in pairs of component view and
     * aggregate view.
     */
    public CustomWorkflowPipeline addComponent(String name, AnalysisEngineDescription aed, String... parameters) {
        aggregate.add(name, aed, parameters);
        return this;
    }

    @Override
    public void initialize(Map<String, Object> params) {
        // DO NOTHING
        // No additional initialization needed for CustomWorkflowPipeline
    }

    @Override
    public CollectionReaderDescription getCollectionReader() {
        return collectionReader;
    }

    /**
     * Builds a new aggregate description on each call.
     */
    @Override
    public AnalysisEngineDescription getPipeline() throws ResourceInitializationException {
        return aggregate.createAggregateDescription();
    }
}
