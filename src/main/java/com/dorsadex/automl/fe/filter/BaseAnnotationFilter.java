/*
 * Holds the search, focus and scored annotation classes that subclasses need when querying a
 * document. Subclasses implement filter to pick focus annotations for one search annotation. They
 * can build on two helpers. One returns every focus annotation in the search annotation. The other
 * returns only the focus annotations that lie inside scored annotations, which are treated as
 * golds.
 */
package com.dorsadex.automl.fe.filter;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * Extend this class to apply custom filter stage to annotations
 */
public abstract class BaseAnnotationFilter<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> {
    protected Class<SEARCH_T> searchTClass;
    protected Class<FOCUS_T> focusTClass;
    protected Class<CHUNK_TYPE> scoredAnnotationClass;

    public BaseAnnotationFilter(Class<SEARCH_T> searchTClass,
                                Class<FOCUS_T> focusTClass,
                                Class<CHUNK_TYPE> scoredAnnotationClass) {
        this.searchTClass = searchTClass;
        this.focusTClass = focusTClass;
        this.scoredAnnotationClass = scoredAnnotationClass;
    }

    /**
     * Returns the focus annotations kept for this search annotation. Each subclass decides how
     * they are chosen.
     */
    public abstract Set<FOCUS_T> filter(final Document doc, SEARCH_T searchAnnotation);

    protected List<FOCUS_T> getGoldAnnotations(final Document document, SEARCH_T searchAnnotation) {
        // Golds are found in two steps: first the scored annotations inside the search annotation,
        // then the focus annotations inside each of them.
        Collection<CHUNK_TYPE> annotationList = document.selectCovered(scoredAnnotationClass, searchAnnotation);
        List<FOCUS_T> goldAnnotations = new ArrayList<>();
        for (ScoredAnnotation annotation : annotationList) {
            // Each scored annotation adds its own matches. If scored annotations overlap, the same
            // focus annotation can appear more than once in the list.
            goldAnnotations.addAll(JCasUtil.selectCovered(focusTClass, annotation));
        }
        return goldAnnotations;
    }

    protected List<FOCUS_T> getFocusAnnotations(final Document document, SEARCH_T searchAnnotation) {
        // Copies the result into a new list so a subclass can change it.
        return new ArrayList<>(document.selectCovered(focusTClass, searchAnnotation));
    }
}
