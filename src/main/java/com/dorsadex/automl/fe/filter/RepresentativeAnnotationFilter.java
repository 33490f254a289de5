package com.dorsadex.automl.fe.filter;

import com.dorsadex.nlp.uima.annotator.instance.filter.BaseAnnotationFilter;
import com.dorsadex.vds.nlp.fe.Document;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * Creates a set of FOCUS_T annotations required for instance creation from provided document.
 * This filter moves all gold standard annotations to a resulting list and adds random sample
 * of negative annotations to it. Resulting size of negative samples is at most the number of
 * gold annotations multiplied by outRate.
 */
public class RepresentativeAnnotationFilter<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_T extends
        ScoredAnnotation> extends BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_T> {

    /**
     * With the default rate, each gold annotation allows up to 10 negatives.
     */
    private static final int DEFAULT_OUT_RATE = 10;

    private int outRate;


    public RepresentativeAnnotationFilter(Class<SEARCH_T> searchClass,
                                          Class<FOCUS_T> focusClass,
                                          Class<CHUNK_T> scoredAnnotationClass) {
        this(searchClass, focusClass, scoredAnnotationClass, DEFAULT_OUT_RATE);
    }

    public RepresentativeAnnotationFilter(Class<SEARCH_T> searchClass,
                                          Class<FOCUS_T> focusClass,
                                          Class<CHUNK_T> scoredAnnotationClass,
                                          int outRate) {
        super(searchClass, focusClass, scoredAnnotationClass);
        this.outRate = outRate;
    }

    @Override
    public Set<FOCUS_T> filter(Document document, SEARCH_T searchAnnotation) {
        List<FOCUS_T> goldAnnotations = getGoldAnnotations(document, searchAnnotation);
        // A search annotation without gold contributes no negatives either, so it yields nothing.
        if (goldAnnotations.isEmpty()) {
            return Collections.emptySet();
        }
        // Matching here uses exact raw covered text, with no normalization as in
        // KeepAllNegativeExamplesFilter.
        Set<String> goldContent = goldAnnotations.stream().map(Annotation::getCoveredText).collect(Collectors.toSet());
        List<FOCUS_T> focusAnnotations = getFocusAnnotations(document, searchAnnotation);
        // The list is shuffled in place, so the list returned by getFocusAnnotations must be
        // mutable. The shuffle makes the limit below take a random sample rather than the first
        // candidates in document order.
        Collections.shuffle(focusAnnotations);
        // For example, 3 gold annotations with an outRate of 10 allow at most 30 negatives.
        int negativeExamplesCount = goldAnnotations.size() * outRate;
        Set<FOCUS_T> negativeAnnotations = focusAnnotations.stream()
                .filter(a -> !goldContent.contains(a.getCoveredText()))
                .limit(negativeExamplesCount)
                .collect(Collectors.toSet());
        // A set, so duplicates between gold and negatives collapse.
        return Stream.concat(goldAnnotations.stream(), negativeAnnotations.stream())
                .collect(Collectors.toSet());
    }
}
