/*
 * Turns the normalized n-gram distance from NGramImpl into a similarity by subtracting it from 1.
 * The gram size n is stored alongside the implementation so that deserialization can rebuild it.
 */
package com.dorsadex.vds.nlp.similarity.impl;

import com.dorsadex.vds.nlp.similarity.impl.thirdparty.NGramImpl;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * NGram Distance/Similarity implementation.
 * <p>
 * Uses {@link NGramImpl} NGram implementation under the hood.
 * </p>
 */
public class NGram extends AbstractStringSimilarity {

    /**
     * Defaults to 2; this value, not anything read into nGramImpl, decides the size used after
     * deserialization.
     */
    private int n = 2;
    private NGramImpl nGramImpl;

    public NGram() {
        this.nGramImpl = new NGramImpl();
    }

    public NGram(final int n) {
        this.n = n;
        this.nGramImpl = new NGramImpl(n);
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        nGramImpl = new NGramImpl(n);
    }

    @Override
    protected double calculateSimilarity(final String left, final String right) {
        // A normalized distance of 0.25 becomes 0.75.
        return ConversionUtils.convertNormalizedToSimilarity(nGramImpl.distance(left, right));
    }
}
