/*
 * Turns pairs of a document's attributes with similar values into features, and only on the
 * Content element. Every unordered pair of attributes not excluded by prefix is scored with the
 * chosen similarity measure. Each pair at or above the threshold becomes a feature named DAA2S
 * plus a hash of the two attribute names, in sorted order, and the measure name. Only the topN
 * highest-scoring features are returned, each with its score as the value.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson;

import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import utils.SimilarityUtilities;

@FeatureName("DAA2S")
public class DocumentAttributesAnyTwoAttributeSimilarityFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "DAA2S";
    private final List<String> exclusivePrefixes;
    private final SimilarityUtilities.SimilarityType similarityType;
    private final double threshold;
    private final int topN;

    public DocumentAttributesAnyTwoAttributeSimilarityFE(List<String> exclusivePrefixes,
                                                         SimilarityUtilities.SimilarityType similarityType,
                                                         double threshold,
                                                         int topN) {
        this.exclusivePrefixes = exclusivePrefixes;
        this.similarityType = similarityType;
        this.threshold = threshold;
        this.topN = topN;
    }

    public Collection<Feature> extract(Document document, F focusElement) {
        List<Feature> features = new ArrayList<>();

        // Any other focus element yields an empty list.
        if (!(focusElement instanceof Content)) {
            return features;
        }

        final List<DocumentAttribute> validDocAttrs = DocumentAttributeFeatureExtractorUtilities.getDocumentAttributes(document, exclusivePrefixes);
        final Map<String, Double> nameToScore = new HashMap<>();

        // Because i stops one before the end and j starts after i, each unordered pair is scored
        // once. With n attributes there are n*(n-1)/2 comparisons, so 4 attributes give 6, and
        // fewer than two attributes give no features.
        for (int i = 0; i < validDocAttrs.size() - 1; i++) {
            final DocumentAttribute attr1 = validDocAttrs.get(i);
            for (int j = i + 1; j < validDocAttrs.size(); j++) {
                final DocumentAttribute attr2 = validDocAttrs.get(j);
                final double similarityScore = SimilarityUtilities.getSimilarityScore(attr1.getValue(), attr2.getValue(), similarityType);
                // The threshold is inclusive.
                if (similarityScore >= threshold) {
                    String featureName;
                    // Ordering the two names before concatenating makes the name independent of
                    // which attribute came first; names "b" and "a" both hash "ab" plus the
                    // measure name.
                    if (attr1.getName().compareTo(attr2.getName()) < 0) {
                        featureName = DocumentAttributesAnyTwoAttributeSimilarityFE.this.getName()
                                .concat(String.valueOf(attr1.getName().concat(attr2.getName()).concat(similarityType.name()).hashCode()));
                    } else {
                        featureName = DocumentAttributesAnyTwoAttributeSimilarityFE.this.getName()
                                .concat(String.valueOf(attr2.getName().concat(attr1.getName()).concat(similarityType.name()).hashCode()));
                    }
                    // Pairs with the same two names map to the same key, so a later pair's score
                    // replaces an earlier one.
                    nameToScore.put(featureName, similarityScore);
                }
            }
        }

        Map<String, Double> topScores = getTopFeaturesToScore(nameToScore);

        for (Map.Entry<String, Double> featureEntry : topScores.entrySet()) {
            Feature feature = new Feature(featureEntry.getKey(), (double) featureEntry.getValue());
            features.add(feature);
        }

        return features;
    }

    /**
     * A map with fewer than topN entries is returned as is. Otherwise entries are sorted by score,
     * highest first, and the first topN are kept; for example, topN 2 with scores 0.9, 0.7 and 0.8
     * keeps 0.9 and 0.8. The returned map does not keep score order, and a topN of 0 keeps
     * nothing.
     */
    private Map<String, Double> getTopFeaturesToScore(Map<String, Double> nameToScore) {
        Map<String, Double> topScores;
        if (nameToScore.size() < topN) {
            topScores = nameToScore;
        } else {
            topScores = nameToScore.entrySet().stream()
                    .sorted(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder()))
                    .limit(topN)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        return topScores;
    }

    private String getName() {
        return FEATURE_NAME;
    }
}
