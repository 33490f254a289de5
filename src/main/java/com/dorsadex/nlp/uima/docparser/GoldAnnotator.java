/*
 * Builds the gold annotation stage for a given set of gold tags.
 */
package com.dorsadex.nlp.uima.docparser;

import java.util.Set;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public interface GoldAnnotator {
    AnalysisEngineDescription getGoldAnnotator(Set<String> goldTags) throws ResourceInitializationException;
}
