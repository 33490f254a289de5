/*
 * Reduces each document to one gold label name and its highest-scored extracted label. The results
 * are printed by the CSV printers that defaultCalculator attaches; printing is inherited
 * unchanged.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics;

import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;
import com.dorsadex.vds.sdk.api.nlp.model.Label;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.ClassificationDocumentResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.ClassificationGoldVsExtractedCSVPrinter;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.ClassificationPerLabelCSVPrinter;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Optional;

/**
 * Classification statistics: the gold label of each document against its best scored label.
 */
public class ClassificationStatisticsCalculator extends BaseStatisticsCalculator<ClassificationDocumentResult> {

    /**
     * A calculator with the gold-vs-extracted and per-label printers.
     */
    public static ClassificationStatisticsCalculator defaultCalculator() {
        // The cast is needed because printer returns the base type; it holds, since printer
        // returns this same object.
        return (ClassificationStatisticsCalculator) new ClassificationStatisticsCalculator()
                .printer(new ClassificationGoldVsExtractedCSVPrinter())
                .printer(new ClassificationPerLabelCSVPrinter());
    }

    @Override
    public ClassificationDocumentResult process(Document document) {
        // Only the first gold label counts when there are several; none gives null.
        String gold = document.findAll(GoldLabel.class).stream()
                .map(GoldLabel::getName)
                .findFirst().orElse(null);
        // A null score ranks as zero; a document without labels gives an empty Optional.
        Optional<Label> extracted = document.findAll(Label.class).stream()
                .max(Comparator.comparing(label -> label.getScore() == null ? BigDecimal.ZERO : label.getScore()));
        // A best label whose score is null still yields ZERO, because map of a null result gives
        // an empty Optional.
        return new ClassificationDocumentResult(document.getId(), gold,
                extracted.map(Label::getName).orElse(null),
                extracted.map(Label::getScore).orElse(BigDecimal.ZERO));
    }
}
