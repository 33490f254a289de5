/*
 * Passes outcomes through untouched; the focus and search annotation classes go to the base class
 * and are not consulted here.
 */
package com.dorsadex.nlp.uima.api.classify;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;

/**
 * Default outcome post processor - returns a copy of the outcomes unchanged
 */
public class DefaultOutcomePostprocessor<FOCUS_T extends Annotation, SEARCH_T extends Annotation>
        extends BaseOutcomePostprocessor<FOCUS_T, SEARCH_T> {
    public DefaultOutcomePostprocessor(Class<FOCUS_T> focusTClass, Class<SEARCH_T> searchTClass) {
        super(focusTClass, searchTClass);
    }

    @Override
    public List<String> postProcessOutcomes(List<String> outcomes, JCas jCas) {
        // Copying lets callers modify the result without altering the input list; a null outcomes
        // list throws NullPointerException.
        return new ArrayList<>(outcomes);
    }
}
