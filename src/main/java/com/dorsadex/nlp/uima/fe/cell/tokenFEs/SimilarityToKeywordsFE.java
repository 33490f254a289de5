/*
 * Scores each focus annotation's text against a keyword list with a chosen SimilarityUtilities
 * measure and emits one feature, named after the best-scoring keyword and valued with its score.
 * onStart computes the result once for each distinct text in the document and caches it. extract
 * reads that cache and computes directly only on a miss. onComplete clears the cache. The
 * case-sensitivity flag sets how both keywords and annotation texts are normalised, so both sides
 * are always compared on the same basis.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.SimilarityUtilities;

@Deprecated
public class SimilarityToKeywordsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "SmlKwrds";

    private List<String> keywords;
    private SimilarityUtilities.SimilarityType similarityType;
    private boolean isCaseSensitive;

    private static final Logger logger = LoggerFactory.getLogger(SimilarityToKeywordsFE.class);

    /**
     * Keyed by the normalised text, so annotations with equal text share one cached feature list;
     * onComplete clears it for each document.
     */
    private final Map<String, List<Feature>> textFeaturesCache = new HashMap<>();

    public SimilarityToKeywordsFE(List<String> keywords, SimilarityUtilities.SimilarityType similarityType, boolean isCaseSensitive) {
        // The name combines FEATURE_NAME, the similarity type's ordinal and the case flag ("1" or
        // "0"), so extractors with different settings emit distinct feature names.
        super(Feature.createName(FEATURE_NAME, String.valueOf(similarityType.ordinal()), isCaseSensitive? "1" : "0"));

        // must be set before the keywords are normalized
        this.isCaseSensitive = isCaseSensitive;
        this.keywords = keywords.stream().map(this::normalizeKeyword).collect(Collectors.toList());
        this.similarityType = similarityType;
    }

    @SuppressWarnings("unused")
    private SimilarityToKeywordsFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> target) {
        super.onStart(doc, target);
        Collection<FOCUS_T> annotations = doc.select(target);
        for (FOCUS_T cell : annotations) {
            String text = getText(cell);
            // Only the first annotation with a given text computes a result; later duplicates
            // reuse it.
            if (!textFeaturesCache.containsKey(text)) {
                textFeaturesCache.put(text, extractSimilarity(cell));
            }
        }
    }

    @Override
    public List<Feature> extract(Document doc, FOCUS_T annotation) throws FeatureExtractorException {
        List<Feature> features = textFeaturesCache.get(getText(annotation));
        if (features != null) {
            return features;
        }
        // Reached for annotations whose text was not seen in onStart; the result is computed but
        // not added to the cache.
        logger.debug("Cache doesn't contain features for " + annotation);
        return extractSimilarity(annotation);
    }

    protected List<Feature> extractSimilarity(final FOCUS_T cell) {
        String text = getText(cell);
        // The comparison is strict, so on a tie the earlier keyword in the list wins, and a
        // keyword scoring 0 or less is never chosen; with scores 0.8 for "total" and 0.8 for
        // "amount", "total" is kept.
        double maxSimilarity = 0.0;
        String associatedKeyword = "";
        for (String keyword : keywords) {
            double similarityScore = SimilarityUtilities.getSimilarityScore(keyword, text, similarityType);
            if (similarityScore > maxSimilarity) {
                maxSimilarity = similarityScore;
                associatedKeyword = keyword;
            }
        }
        // When no keyword scores above 0, no feature is emitted.
        if (maxSimilarity > 0.0 && StringUtils.isNotEmpty(associatedKeyword)) {
            return Collections.singletonList(
                    new Feature(
                            Feature.createName(getName(), associatedKeyword),
                            Double.valueOf(maxSimilarity)));
        }
        return Collections.emptyList();
    }

    @Override
    public void onComplete() {
        super.onComplete();
        textFeaturesCache.clear();
    }

    /**
     * Uses the same rule as getText, so a case-insensitive extractor compares lowercased keywords
     * with lowercased text.
     */
    protected String normalizeKeyword(String keyword) {
        if (isCaseSensitive) {
            return keyword.trim();
        }
        return keyword.trim().toLowerCase();
    }

    protected String getText(FOCUS_T token) {
        if (isCaseSensitive) {
            return token.getCoveredText().trim();
        }
        return token.getCoveredText().trim().toLowerCase();
    }
}
