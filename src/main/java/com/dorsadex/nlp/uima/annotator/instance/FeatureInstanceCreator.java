package com.dorsadex.nlp.uima.annotator.instance;

import com.dorsadex.vds.nlp.uima.model.UimaDocument;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;

/**
 * Extracts features and creates instance.
 * Instance consists of feature vector and label (value)
 */
public interface FeatureInstanceCreator {

	/**
	 * Called once per document to build and emit that document's instances.
	 */
	void create(UimaDocument document) throws AnalysisEngineProcessException;
}
