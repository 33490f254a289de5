/*
 * Lets SecondString code use a StringSimilarity as its StringDistance by forwarding every score
 * request, wrapped or plain, to similarity(left, right).
 */
package com.dorsadex.vds.nlp.similarity.impl.tfidf;

import com.wcohen.ss.BasicStringWrapper;
import com.wcohen.ss.api.StringDistance;
import com.wcohen.ss.api.StringWrapper;
import com.dorsadex.vds.nlp.similarity.StringSimilarity;

import java.io.Serializable;

/**
 * Adapts a {@link StringSimilarity} to the {@link StringDistance} interface for use with SoftTFIDF.
 */
public class StringDistanceAdapter implements StringDistance, Serializable {
    /**
     * Serialization of the adapter succeeds only if this similarity is serializable, since
     * SoftTfIdf keeps the adapter in a non-transient field.
     */
    private StringSimilarity similarity;

    public StringDistanceAdapter(StringSimilarity similarity) {
        this.similarity = similarity;
    }

    @Override
    public double score(StringWrapper left, StringWrapper right) {
        return score(left.unwrap(), right.unwrap());
    }

    @Override
    public double score(String left, String right) {
        return similarity.similarity(left, right);
    }

    @Override
    public StringWrapper prepare(String s) {
        // Wraps the string without any preprocessing, so scoring sees the raw text.
        return new BasicStringWrapper(s);
    }

    @Override
    public String explainScore(StringWrapper left, StringWrapper right) {
        return explainScore(left.unwrap(), right.unwrap());
    }

    @Override
    public String explainScore(String left, String right) {
        // Reports only the numeric score, with no breakdown of how it was reached.
        return "Score: " + score(left, right);
    }

    public StringSimilarity getSimilarity() {
        return similarity;
    }
}
