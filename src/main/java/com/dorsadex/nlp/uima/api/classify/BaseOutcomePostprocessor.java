/*
 * Base for steps that rewrite a list of predicted outcome strings using the CAS, keeping the focus
 * and search annotation classes for subclasses to use.
 */
package com.dorsadex.nlp.uima.api.classify;

import java.util.List;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;

public abstract class BaseOutcomePostprocessor<FOCUS_T extends Annotation, SEARCH_T extends Annotation> {

    protected final Class<FOCUS_T> focusTClass;
    protected final Class<SEARCH_T> searchTClass;

    public BaseOutcomePostprocessor(Class<FOCUS_T> focusTClass, Class<SEARCH_T> searchTClass) {
        this.focusTClass = focusTClass;
        this.searchTClass = searchTClass;
    }

    /**
     * Receives outcomes plus the CAS they came from and returns the list to use.
     */
    public abstract List<String> postProcessOutcomes(List<String> outcomes, JCas jCas);

}
