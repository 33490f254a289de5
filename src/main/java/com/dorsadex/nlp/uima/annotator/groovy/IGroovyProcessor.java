/*
 * Contract for the class that GroovyAnnotator loads from Groovy sources and to which it passes
 * each JCas.
 */
package com.dorsadex.nlp.uima.annotator.groovy;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public interface IGroovyProcessor {
    void initialize() throws ResourceInitializationException;

    void process(JCas aJCas) throws AnalysisEngineProcessException;
}
