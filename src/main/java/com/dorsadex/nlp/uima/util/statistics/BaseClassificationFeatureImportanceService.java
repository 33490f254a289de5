/*
 * Abstract base for collectors that work per classified document. Subclasses store extractor
 * features and the outcome under a document id, and the outcome is the name of the top-scored
 * label.
 */
package com.dorsadex.nlp.uima.util.statistics;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

/**
 * Base of the services that collect, per classified document, the model weights of its features.
 */
public abstract class BaseClassificationFeatureImportanceService extends BaseWeightedFeatureImportanceService {

    /**
     * Features arrive grouped by the extractor that produced them and are tied to their document
     * by docId.
     */
    public abstract void addStatisticToFeatures(Map<FeatureExtractor<?>, Collection<Feature>> featureExtractorFeatureMap, String docId);

    public abstract void updateOutcome(String outcome, String docId);

    /**
     * The name of the document's highest scored label, or null when it has no label.
     */
    protected String getOutcomeFromDocument(ClassificationDocument document) {
        // Example: labels A with 0.2 and B with 0.7 give "B"; an empty label list gives null.
        return document.findLabels().stream()
                .max(Comparator.comparing(Label::getScore))
                .map(Label::getName)
                .orElse(null);
    }
}
