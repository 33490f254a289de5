/*
 * Contract for turning one document into written feature instances, failing with an
 * analysis-engine exception.
 */
package com.dorsadex.nlp.uima.annotator.instance;

import com.dorsadex.vds.sdk.api.nlp.model.Document;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;

public interface AutoMLFeatureInstanceCreator {

    void create(Document document) throws AnalysisEngineProcessException;

}
