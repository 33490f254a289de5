package com.dorsadex.nlp.uima.annotator.instance.filter;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * Filter which checks if gold already in cache or not. If gold in cache, then it returns empty set of focus annotations.
 * Otherwise it simply returns list of annotations.
 */
public class IgnoreSameDocumentFilter<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> extends BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> {

    /**
     * Assigned by reference, not copied. This class only reads the set and never adds to it.
     */
    private Set<String> usedGolds;

    public IgnoreSameDocumentFilter(Class<SEARCH_T> searchTClass, Class<FOCUS_T> focusTClass, Class<CHUNK_TYPE> scoredAnnotationClass, Set<String> usedGolds) {
        super(searchTClass, focusTClass, scoredAnnotationClass);
        this.usedGolds = usedGolds;
    }

    @Override
    public Set<FOCUS_T> filter(Document doc, SEARCH_T searchAnnotation) {
        // Golds are compared by their trimmed covered text, not by position.
        Set<String> docGoldSet = doc.selectCovered(scoredAnnotationClass, searchAnnotation).stream()
                .map(goldInDoc -> goldInDoc.getCoveredText().trim()).collect(Collectors.toSet());
        Set<FOCUS_T> result;
        // containsAll on an empty set is true, so a context with no golds also yields an empty
        // result.
        if (usedGolds.containsAll(docGoldSet)) {
            result = Collections.emptySet();
        }
        else {
            result =  new HashSet<>(doc.selectCovered(focusTClass, searchAnnotation));
        }
        return result;
    }
}
