package com.dorsadex.nlp.uima.annotator.instance.filter;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * Class provides interface how to filter focus annotations.
 * Basic implementation simply use annotations specified by context annotation search
 *
 * @param <SEARCH_T>            Context annotation
 * @param <FOCUS_T>             Focus annotation
 * @param <CHUNK_TYPE> Gold standard annotation
 */
public abstract class BaseAnnotationFilter<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> {

    /**
     * Class tokens for the three type parameters. Generics are erased at runtime, so the typed
     * index selections need these.
     */
    protected Class<SEARCH_T> searchTClass;
    protected Class<FOCUS_T> focusTClass;
    protected Class<CHUNK_TYPE> scoredAnnotationClass;

    public BaseAnnotationFilter(Class<SEARCH_T> searchTClass, Class<FOCUS_T> focusTClass, Class<CHUNK_TYPE> scoredAnnotationClass) {
        this.searchTClass = searchTClass;
        this.focusTClass = focusTClass;
        this.scoredAnnotationClass = scoredAnnotationClass;
    }

    /**
     * Each implementation returns the subset of focus annotations it keeps for the given context
     * annotation.
     */
    public abstract Set<FOCUS_T> filter(Document doc, SEARCH_T searchAnnotation);

    /**
     * Fetch from document list of all annotations marked as golds that lies inside possible context range.
     * Method returns a copy of internal collection and it is safe to modify it afterwards.
     *
     * @param doc              document to filter focus annotations from
     * @param contextAnnotation context annotation, inside what focus annotations will be searched
     * @return List of all focus annotations that covered by gold annotation inside context
     * If some gold annotation partially has focus annotation, then focus annotation will never be added to the result list
     * If gold doesn't have any focus annotations inside then nothing will be added to result list from such gold
     */
    protected List<FOCUS_T> getGoldAnnotations(Document doc, SEARCH_T contextAnnotation) {
        // Only golds lying wholly inside the context are taken. A gold that crosses the context's
        // edge contributes nothing.
        Collection<CHUNK_TYPE> goldList = doc.selectCovered(scoredAnnotationClass, contextAnnotation);
        List<FOCUS_T> result = new ArrayList<>();
        // The result is a List, so a focus annotation covered by two overlapping golds is added
        // twice.
        for (CHUNK_TYPE goldAnnotation : goldList) {
            result.addAll(JCasUtil.selectCovered(focusTClass, goldAnnotation));
        }
        return result;
    }

    /**
     * Fetch from document list of all focus annotations that strictly lies inside possible context range
     * Method returns a copy of internal collection and it is safe to modify it afterwards.
     *
     * @param doc              document to fetch focus annotations from
     * @param contextAnnotation context annotation, inside what focus annotations will be searched
     * @return List of all focus annotations that lie completely inside context annotation
     */
    protected List<FOCUS_T> getFocusAnnotations(Document doc, SEARCH_T contextAnnotation) {
        // The selection is copied into a new list, so callers can modify the result without
        // touching the list selectCovered returned.
        return new ArrayList<>(doc.selectCovered(focusTClass, contextAnnotation));
    }
}
