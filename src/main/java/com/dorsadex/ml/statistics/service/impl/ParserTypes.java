/*
 * Supported input formats, each with a lowercase text key; fromString matches that key ignoring
 * case and returns null when nothing matches, including for null input.
 */
package com.dorsadex.ml.statistics.service.impl;

public enum ParserTypes {
    SVM_FORMAT("svm"),
    CRF_FORMAT("crf"),
    TCC_FORMAT("tcc"),
    CRF_JSON("crf_json");

    private final String text;

    ParserTypes(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return this.text;
    }

    public static ParserTypes fromString(String text) {
        for (ParserTypes b : ParserTypes.values()) {
            if (b.text.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return null;
    }
}
