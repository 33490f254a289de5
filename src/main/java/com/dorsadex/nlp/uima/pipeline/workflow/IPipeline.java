/*
 * Contract for a named pipeline: a collection reader that supplies documents, an analysis engine
 * description that processes them, and initialize, which takes a parameter map.
 */
package com.dorsadex.nlp.uima.pipeline.workflow;

import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.resource.ResourceInitializationException;

public interface IPipeline {

    String getName();

    void initialize(Map<String, Object> params);

    CollectionReaderDescription getCollectionReader() throws ResourceInitializationException;

    AnalysisEngineDescription getPipeline() throws ResourceInitializationException;
}
