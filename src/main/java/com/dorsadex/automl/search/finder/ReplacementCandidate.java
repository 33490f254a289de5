/*
 * Holds one OCR candidate string and its replacement; each fluent setter returns this so both can
 * be chained when built.
 */
package com.dorsadex.automl.search.finder;

public class ReplacementCandidate {

    private String candidate;
    private String replacement;

    public String getCandidate() {
        return candidate;
    }

    public ReplacementCandidate candidate(String candidate) {
        this.candidate = candidate;
        return this;
    }

    public String getReplacement() {
        return replacement;
    }

    public ReplacementCandidate replacement(String replacement) {
        this.replacement = replacement;
        return this;
    }
}
