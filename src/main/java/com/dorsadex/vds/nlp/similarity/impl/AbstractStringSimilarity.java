/*
 * Fixes the common pipeline for every measure: similarity rejects a null argument with
 * IllegalArgumentException, returns 1 for equal strings, and only then calls the subclass's
 * calculateSimilarity. Subclasses therefore only receive two non-null, different strings, and two
 * empty strings return 1 without reaching them.
 */
package com.dorsadex.vds.nlp.similarity.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.nlp.similarity.StringSimilarity;

/**
 * Base string similarity implementation class.
 * Rejects null input and treats equal strings as fully similar.
 */
@Api
public abstract class AbstractStringSimilarity implements StringSimilarity {

    @Override
    public double similarity(final String left, final String right) {
        validateInput(left, right);
        return left.equals(right) ? 1 : calculateSimilarity(left, right);
    }

    protected void validateInput(final String left, final String right) {
        if (left == null || right == null) {
            throw new IllegalArgumentException("Illegal string values provided for similarity calculation!" +
                " left: " + left + " right: " + right);
        }
    }

    protected abstract double calculateSimilarity(String left, String right);
}
