/*
 * Best keyword similarity feature for an element's text. The constructor normalizes the keywords
 * and fixes the feature name prefix. extract normalizes the element text and takes the result from
 * a per-document cache, computing it with extractSimilarity on a miss. extractSimilarity scores
 * every keyword with SimilarityUtilities and keeps the highest score. onComplete clears the cache
 * after each document.
 */
package com.dorsadex.vds.sdk.nlp.component.fe;

import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import utils.SimilarityUtilities;

/**
 * Highest similarity of the element text to the keywords: the feature
 * {@code SmlKwrds_<SIMILARITY_TYPE_ORDINAL>_<0|1>_<keyword>} with the score as value, for the most similar keyword
 * (the earliest on ties). No feature when no keyword scores above 0.
 */
@FeatureName(SimilarityToKeywordsFE.FEATURE_NAME)
public class SimilarityToKeywordsFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "SmlKwrds";

    private final List<String> keywords;
    private final SimilarityUtilities.SimilarityType similarityType;
    private final boolean isCaseSensitive;
    private final String name;

    /**
     * Keyed by normalized text, so elements with the same text share one result; cleared per document.
     */
    private final Map<String, Collection<Feature>> textFeaturesCache = new HashMap<>();

    public SimilarityToKeywordsFE(List<String> keywords, SimilarityUtilities.SimilarityType similarityType, boolean isCaseSensitive) {
        // Must come before the keywords are normalized, since normalize reads it.
        this.isCaseSensitive = isCaseSensitive;
        this.keywords = keywords.stream().map(this::normalize).collect(Collectors.toList());
        this.similarityType = similarityType;
        // Example: a similarity type with ordinal 2 used case-insensitively gives "SmlKwrds_2_0".
        // The name depends on the enum order, so reordering the similarity types changes the
        // feature names.
        this.name = String.join("_", FEATURE_NAME, String.valueOf(similarityType.ordinal()), isCaseSensitive ? "1" : "0");
    }

    /**
     * For deserialization (json-io), which sets the fields afterwards.
     */
    @SuppressWarnings("unused")
    private SimilarityToKeywordsFE() {
        // Delegates with no keywords and the first similarity type.
        this(Collections.emptyList(), SimilarityUtilities.SimilarityType.values()[0], false);
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        // The same normalized text always returns the same cached collection, so repeated texts in
        // a document are scored once.
        return textFeaturesCache.computeIfAbsent(normalize(element.getText()), this::extractSimilarity);
    }

    @OnDocumentComplete
    public void onComplete() {
        textFeaturesCache.clear();
    }

    private Collection<Feature> extractSimilarity(String text) {
        // Starting from 0 means only positive scores can be picked.
        double maxSimilarity = 0.0;
        String associatedKeyword = "";
        for (String keyword : keywords) {
            double similarityScore = SimilarityUtilities.getSimilarityScore(keyword, text, similarityType);
            // The strict comparison keeps the earliest keyword when scores tie: with scores 0.8,
            // 0.8 and 0.5, the first keyword wins.
            if (similarityScore > maxSimilarity) {
                maxSimilarity = similarityScore;
                associatedKeyword = keyword;
            }
        }
        // A keyword that normalizes to the empty string gives no feature even with a positive
        // score.
        if (maxSimilarity > 0.0 && StringUtils.isNotEmpty(associatedKeyword)) {
            return Collections.singletonList(new Feature(name + "_" + associatedKeyword, maxSimilarity));
        }
        return Collections.emptyList();
    }

    private String normalize(String text) {
        // Trimmed in both modes; lower-cased only when matching ignores case.
        return isCaseSensitive ? text.trim() : text.trim().toLowerCase();
    }
}
