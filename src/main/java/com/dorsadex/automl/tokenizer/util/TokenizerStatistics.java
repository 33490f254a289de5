/*
 * A mutable record of one tokenizer's counts, keyed by the tokenizer id, whose setters return the
 * object for chaining. The processor fills one per field with fit 0 or 1. The aggregator sums many
 * of these into one, where fit becomes the number of exactly spanned fields.
 */
package com.dorsadex.automl.tokenizer.util;

/**
 * How well one tokenizer's tokens fit the gold fields: the tokens they take, the characters by
 * which the tokens miss the fields, and how many fields the tokens span exactly (fit).
 */
public class TokenizerStatistics {
    private final String id;
    /**
     * The counts start at 0 until they are set.
     */
    private int charMissed;
    private int tokensCount;
    private int fit;

    public TokenizerStatistics(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getCharMissed() {
        return charMissed;
    }

    public TokenizerStatistics setCharMissed(int charMissed) {
        this.charMissed = charMissed;
        return this;
    }

    public int getTokensCount() {
        return tokensCount;
    }

    public TokenizerStatistics setTokensCount(int tokensCount) {
        this.tokensCount = tokensCount;
        return this;
    }

    public int getFit() {
        return fit;
    }

    public TokenizerStatistics setFit(int fit) {
        this.fit = fit;
        return this;
    }
}
