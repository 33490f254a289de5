/*
 * Immutable record of one classified document as ClassificationStatisticsCalculator.process builds
 * it. The score is that of the best extracted label, and ZERO when there was no label or the label
 * had no score.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.model;

import com.dorsadex.vds.sdk.api.nlp.statistics.DocumentResult;

import java.math.BigDecimal;

/**
 * Gold label and extracted label of one classified document (either may be null).
 */
public class ClassificationDocumentResult implements DocumentResult {

    private final String documentId;
    private final String goldLabel;
    private final String extractedLabel;
    /**
     * Belongs to extractedLabel, not to the gold label.
     */
    private final BigDecimal score;

    public ClassificationDocumentResult(String documentId, String goldLabel, String extractedLabel, BigDecimal score) {
        this.documentId = documentId;
        this.goldLabel = goldLabel;
        this.extractedLabel = extractedLabel;
        this.score = score;
    }

    @Override
    public String getDocumentId() {
        return documentId;
    }

    public String getGoldLabel() {
        return goldLabel;
    }

    public String getExtractedLabel() {
        return extractedLabel;
    }

    public BigDecimal getScore() {
        return score;
    }
}
