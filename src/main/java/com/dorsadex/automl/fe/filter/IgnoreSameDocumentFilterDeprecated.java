/*
 * Skips a search annotation whose scored-annotation texts have all been seen already. Otherwise it
 * returns every focus annotation inside it. The set of seen texts is supplied by the caller and is
 * only read here.
 */
package com.dorsadex.automl.fe.filter;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * Filter checks text of gold_ner annotations inside sent sentence/paragraph
 * and if all of the text already was used for other sentences/paragraphs
 * all annotations will be skipped
 */
@Deprecated
public class IgnoreSameDocumentFilterDeprecated<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation>
        extends BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> {
    /**
     * Held by reference and never changed in this class, so its contents are whatever the caller
     * has put in it.
     */
    private Set<String> usedGolds;

    public IgnoreSameDocumentFilterDeprecated(Class<SEARCH_T> searchTClass, Class<FOCUS_T> focusTClass, Class<CHUNK_TYPE> scoredAnnotationClass, Set<String> usedGolds) {
        super(searchTClass, focusTClass, scoredAnnotationClass);
        this.usedGolds = usedGolds;
    }

    @Override
    public Set<FOCUS_T> filter(final Document document, SEARCH_T searchAnnotation) {
        // Texts are trimmed so that surrounding whitespace does not stop a match against
        // usedGolds.
        final Set<String> coveredGoldTexts = document.selectCovered(scoredAnnotationClass, searchAnnotation).stream()
                .map(ScoredAnnotation::getCoveredText)
                .map(String::trim)
                .collect(Collectors.toSet());

        // For example, with usedGolds {"A","B"}, covered texts {"A"} give an empty result, while
        // {"A","C"} keep every focus annotation. A search annotation with no scored annotations
        // yields an empty text set, and containsAll of an empty set is true, so it is skipped too.
        if (usedGolds.containsAll(coveredGoldTexts)) {
            return Collections.emptySet();
        } else {
            return new HashSet<>(document.selectCovered(focusTClass, searchAnnotation));
        }
    }
}
