/*
 * Extends the text-carrying instance with a document id, which is set after construction through a
 * setter that returns this. Equality and hash code combine the parent's values with the document
 * id, so identical content from two documents stays distinct.
 */
package com.dorsadex.nlp.uima.api.writer.datacleansing;

import com.dorsadex.nlp.uima.api.writer.InstanceWithText;

import java.util.Objects;

public class DataCleansingInstanceWithText extends InstanceWithText<String> {

    private String documentId;

    /**
     * Copies outcome, features, text, data value and begin/end offsets from the given instance,
     * and the document id starts as null.
     */
    public DataCleansingInstanceWithText(InstanceWithText<String> instanceWithText) {
        super(instanceWithText.getOutcome(), instanceWithText.getFeatures(), instanceWithText.getText(),
                instanceWithText.getDataValue(), instanceWithText.getBegin(), instanceWithText.getEnd());
    }

    public DataCleansingInstanceWithText setDocumentId(String documentId) {
        this.documentId = documentId;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the same subclass before the parent comparison runs, so a plain
        // `InstanceWithText` is never equal to this.
        if (!(o instanceof DataCleansingInstanceWithText)) return false;
        if (!super.equals(o)) return false;
        DataCleansingInstanceWithText that = (DataCleansingInstanceWithText) o;
        return Objects.equals(documentId, that.documentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), documentId);
    }
}
