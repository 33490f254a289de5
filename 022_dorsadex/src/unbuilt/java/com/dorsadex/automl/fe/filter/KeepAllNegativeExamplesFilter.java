/*
 * Picks the training candidates inside a search annotation. Gold annotations are the focus
 * annotations that lie inside scored annotations. Each gold's text is normalized, and any other
 * focus annotation whose normalized text comes within the similarity threshold of a gold is
 * dropped. The result is the golds plus the remaining focus annotations.
 */
package com.dorsadex.automl.fe.filter;

import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.similarity.StringSimilarityUtils;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.score.type.ScoredAnnotation;

public class KeepAllNegativeExamplesFilter<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_T extends ScoredAnnotation>
        extends BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_T> {
    /**
     * Strips every run of whitespace and punctuation, so "A. B" and "AB" normalize to the same
     * string. Letter case is left as it is.
     */
    private static final Pattern NORMALIZATION_PATTERN = Pattern.compile("[\\s\\p{Punct}]+");
    /**
     * Used by the three-argument constructor. A candidate is dropped once its similarity to any
     * gold reaches this value.
     */
    private static final double DEFAULT_THRESHOLD = 0.9;

    private final double threshold;

    public KeepAllNegativeExamplesFilter(Class<SEARCH_T> searchTClass,
                                         Class<FOCUS_T> focusTClass,
                                         Class<CHUNK_T> scoredAnnotationClass) {
        this(searchTClass, focusTClass, scoredAnnotationClass, DEFAULT_THRESHOLD);
    }

    public KeepAllNegativeExamplesFilter(Class<SEARCH_T> searchTClass,
                                         Class<FOCUS_T> focusTClass,
                                         Class<CHUNK_T> scoredAnnotationClass,
                                         double threshold) {
        super(searchTClass, focusTClass, scoredAnnotationClass);
        this.threshold = threshold;
    }

    @Override
    public Set<FOCUS_T> filter(Document document, SEARCH_T searchAnnotation) {
        // The golds are read once and used twice: their normalized texts act as the exclusion set,
        // and the annotations themselves are added back into the result.
        final List<FOCUS_T> goldAnnotations = getGoldAnnotations(document, searchAnnotation);

        final Set<String> normalizedGolds = goldAnnotations.stream()
                .map(FOCUS_T::getCoveredText)
                .map(this::normalize)
                .collect(Collectors.toSet());

        final List<FOCUS_T> focusAnnotations = getFocusAnnotations(document, searchAnnotation).stream()
                .filter(annotation -> isDifferentThanGoldValue(normalizedGolds, normalize(annotation.getCoveredText())))
                .collect(Collectors.toList());

        // Collecting into a Set means an annotation found in both lists appears only once. Golds
        // are always kept, whatever their similarity.
        return Stream.concat(goldAnnotations.stream(), focusAnnotations.stream()).collect(Collectors.toSet());
    }


    /**
     * Returns true only when no gold reaches the threshold. With an empty gold set, noneMatch is
     * true for every value, so every focus annotation is kept.
     */
    protected boolean isDifferentThanGoldValue(Set<String> normalizedGolds, String normalizedValue) {
        return normalizedGolds.stream()
                .noneMatch(normalizedGoldValue -> {
                    final double similarity = StringSimilarityUtils.normalizedLevenshtein(normalizedGoldValue,
                            normalizedValue);
                    if (similarity >= threshold) {
                        return true;
                    }
                    return false;
                });
    }


    /**
     * Called on both gold and candidate text, so the two sides are compared in the same form.
     */
    protected String normalize(String text) {
        return NORMALIZATION_PATTERN.matcher(text).replaceAll("");
    }

}
