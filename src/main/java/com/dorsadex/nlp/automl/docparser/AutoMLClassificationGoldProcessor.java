/*
 * Adds one document-wide gold label whose name is the trimmed gold value found at goldIndex,
 * lowercased if that flag is set. Equality and hash depend only on those two settings.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;

import java.util.Objects;

public class AutoMLClassificationGoldProcessor implements AutoMLProcessor {
    private int goldIndex;
    private boolean lowerCase;

    public AutoMLClassificationGoldProcessor() {
        // Defaults to gold index 1 with the case kept.
        this(1, false);
    }

    public AutoMLClassificationGoldProcessor(final int goldIndex, final boolean lowerCase) {
        this.goldIndex = goldIndex;
        this.lowerCase = lowerCase;
    }

    @Override
    public void process(final Document document) {
        String goldValue = AutoMLCsvGoldValueExtractUtils.getGoldValue(document, goldIndex).trim();
        if (lowerCase) {
            goldValue = goldValue.toLowerCase();
        }

        // The label spans the whole text, from 0 to text length, so a text of 12 characters gives
        // [0, 12).
        document.add(GoldLabel.descriptor()
                .setBegin(0)
                .setEnd(document.getText().length())
                .setName(goldValue)
        );
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AutoMLClassificationGoldProcessor)) {
            return false;
        }
        final AutoMLClassificationGoldProcessor that = (AutoMLClassificationGoldProcessor) o;
        return goldIndex == that.goldIndex &&
                lowerCase == that.lowerCase;
    }

    @Override
    public int hashCode() {
        return Objects.hash(goldIndex, lowerCase);
    }
}
