/*
 * Contract for turning one UIMA document into feature instances, reporting failures as
 * AnalysisEngineProcessException.
 */
package com.dorsadex.nlp.uima.annotator.instance;

import com.dorsadex.vds.nlp.uima.model.UimaDocument;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;

public interface FeatureInstanceCreatorDeprecated {
    void create(UimaDocument document) throws AnalysisEngineProcessException;
}
