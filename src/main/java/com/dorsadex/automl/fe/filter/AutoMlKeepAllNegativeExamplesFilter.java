/*
 * Builds the training set for a search element from its gold focus elements plus every focus
 * element whose text is not close to any gold value. Gold values are the texts of focus elements
 * lying in scored chunks, with whitespace and punctuation stripped by normalize. Each candidate
 * focus element is normalized the same way and scored against every gold value with normalized
 * Levenshtein similarity, and it is kept only if no score reaches the threshold. Gold elements
 * stay in the result because they are added back directly.
 */
package com.dorsadex.automl.fe.filter;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.nlp.similarity.StringSimilarityUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keep a focus element in text if it differs by more then threshold from gold value
 */
public class AutoMlKeepAllNegativeExamplesFilter<S extends Element, F extends Element, C extends Chunk> extends BaseElementFilter<S, F, C> {

    /**
     * Runs of whitespace and ASCII punctuation are removed entirely, so "U.S. Dollar" and
     * "US-Dollar" both normalize to "USDollar".
     */
    private static final Pattern NORMALIZATION_PATTERN = Pattern.compile("[\\s\\p{Punct}]+");

    private static final double DEFAULT_THRESHOLD = 0.90;

    private final double threshold;

    public AutoMlKeepAllNegativeExamplesFilter(Class<S> searchTClass,
                                               Class<F> focusTClass,
                                               Class<C> scoredElementClass) {
        this(searchTClass, focusTClass, scoredElementClass, DEFAULT_THRESHOLD);
    }

    public AutoMlKeepAllNegativeExamplesFilter(Class<S> searchTClass,
                                               Class<F> focusTClass,
                                               Class<C> scoredElementClass,
                                               double threshold) {
        super(searchTClass, focusTClass, scoredElementClass);
        this.threshold = threshold;
    }

    @Override
    public Set<F> filter(Document goldStandardHtmlDocument, S searchElement) {
        List<F> goldElements = getGoldElements(goldStandardHtmlDocument, searchElement);
        Set<String> goldValues = goldElements.stream()
                .map(e -> e.getText())
                .map(this::normalize)
                .collect(Collectors.toSet());

        List<F> focusElements = getFocusElements(goldStandardHtmlDocument, searchElement);
        // With no gold values, noneMatch is true for every element, so every focus element in the
        // search element is kept as a negative.
        List<F> negativeExamples = focusElements.stream()
                .filter(e -> isDifferentThanGoldValue(goldValues, normalize(e.getText())))
                .collect(Collectors.toList());

        return Stream.concat(goldElements.stream(), negativeExamples.stream())
                .collect(Collectors.toSet());
    }

    protected boolean isDifferentThanGoldValue(Set<String> goldValues, String focusValue) {
        return goldValues.stream()
                .noneMatch(goldValue -> {
                    double similarity = StringSimilarityUtils.normalizedLevenshtein(goldValue, focusValue);
                    // A score equal to the threshold already counts as a match; with the default
                    // 0.90, a candidate scoring exactly 0.90 against any gold value is dropped.
                    if (similarity >= threshold) {
                        return true;
                    }
                    return false;
                });
    }

    protected String normalize(String value) {
        return NORMALIZATION_PATTERN.matcher(value).replaceAll("");
    }
}
