/*
 * Mutable pair of flags whose fluent setters return the same instance, so calls chain as new
 * DocumentMode().readOnly(true).showGoldElements(true).
 */
package com.dorsadex.vds.nlp.uima.model;

/**
 * How a document may be used: read only documents refuse changes, and gold elements are hidden
 * unless showGoldElements is set. Both flags are off by default.
 */
public class DocumentMode {

    private boolean readOnly;
    private boolean showGoldElements;

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Changes this instance instead of returning a copy, so a mode object shared between documents
     * changes for all of them.
     */
    public DocumentMode readOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public boolean isShowGoldElements() {
        return showGoldElements;
    }

    public DocumentMode showGoldElements(boolean showGoldElements) {
        this.showGoldElements = showGoldElements;
        return this;
    }
}
