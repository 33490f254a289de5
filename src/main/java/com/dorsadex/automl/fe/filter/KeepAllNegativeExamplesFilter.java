/*
 * Picks the focus annotations used to build instances for one search annotation: every gold
 * annotation, plus each focus annotation whose normalized covered text scores below the threshold
 * against every normalized gold text. Both texts are stripped of whitespace and punctuation before
 * being compared, and the two groups are merged into one set.
 */
package com.dorsadex.automl.fe.filter;

import com.dorsadex.nlp.uima.annotator.instance.filter.BaseAnnotationFilter;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.similarity.StringSimilarityUtils;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * Creates a set of FOCUS_T annotations required for instance creation from provided document.
 * This filter moves all gold standard annotations to a resulting list and adds all non-gold annotations if they differ
 * from gold ones for more than a specific threshold.
 */
public class KeepAllNegativeExamplesFilter<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_T extends
        ScoredAnnotation> extends BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_T> {

    /**
     * Matches one or more consecutive whitespace or punctuation characters; normalize removes
     * every such run, so "New-York, NY" becomes "NewYorkNY".
     */
    private static final Pattern NORMALIZATION_PATTERN = Pattern.compile("[\\s\\p{Punct}]+");
    private static final double DEFAULT_THRESHOLD = 0.9;

    /**
     * A focus annotation is dropped as soon as one gold text reaches this score, so raising it
     * keeps more negatives.
     */
    private final double threshold;


    public KeepAllNegativeExamplesFilter(Class<SEARCH_T> searchClass,
                                         Class<FOCUS_T> focusClass,
                                         Class<CHUNK_T> scoredAnnotationClass) {
        this(searchClass, focusClass, scoredAnnotationClass, DEFAULT_THRESHOLD);
    }

    public KeepAllNegativeExamplesFilter(Class<SEARCH_T> searchClass,
                                         Class<FOCUS_T> focusClass,
                                         Class<CHUNK_T> scoredAnnotationClass,
                                         double threshold) {
        super(searchClass, focusClass, scoredAnnotationClass);
        this.threshold = threshold;
    }

    @Override
    public Set<FOCUS_T> filter(Document document, SEARCH_T searchAnnotation) {
        List<FOCUS_T> goldAnnotations = getGoldAnnotations(document, searchAnnotation);
        // Gold texts are normalized and deduplicated once, so each focus annotation is compared
        // only against distinct strings.
        Set<String> goldContent = goldAnnotations.stream().map(Annotation::getCoveredText)
                .map(this::normalize)
                .collect(Collectors.toSet());
        List<FOCUS_T> focusAnnotations = getFocusAnnotations(document, searchAnnotation);
        // With no gold annotations the gold set is empty and noneMatch yields true, so every focus
        // annotation is kept.
        List<FOCUS_T> negativeAnnotations = focusAnnotations.stream()
                .filter(focus -> isDifferentThanGoldValue(goldContent, normalize(focus.getCoveredText())))
                .collect(Collectors.toList());
        // Merging into a set means an annotation found in both lists appears once; the result has
        // no defined order.
        return Stream.concat(goldAnnotations.stream(), negativeAnnotations.stream())
                .collect(Collectors.toSet());
    }

    protected boolean isDifferentThanGoldValue(Set<String> goldContent, String focusAnnotationContent) {
        // Example with threshold 0.9: a focus text scoring 0.95 against any gold text is rejected,
        // while one scoring 0.85 against every gold text is kept.
        return goldContent.stream().noneMatch(annotation -> {
            double score = StringSimilarityUtils.normalizedLevenshtein(annotation, focusAnnotationContent);
            if (score >= threshold) {
                return true;
            }
            return false;
        });
    }

    protected String normalize(String s) {
        return NORMALIZATION_PATTERN.matcher(s).replaceAll("");
    }
}
