/*
 * Computes Jaccard similarity through JaccardImpl after the base class has handled null and equal
 * input. The gram size k is stored as its own field because the implementation is recreated from
 * it on deserialization.
 */
package com.dorsadex.vds.nlp.similarity.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.nlp.similarity.impl.thirdparty.JaccardImpl;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Jaccard string similarity measure implementation
 * <p/>
 * Uses {@link JaccardImpl} Jaccard implementation under the hood
 */
@Api
public class Jaccard extends AbstractStringSimilarity {

    private int k = 3;

    private JaccardImpl jaccardImpl;

    public Jaccard() {
        this.jaccardImpl = new JaccardImpl();
    }

    public Jaccard(final int k) {
        this.k = k;
        this.jaccardImpl = new JaccardImpl(k);
    }

    /**
     * Discards the implementation read from the stream and builds a fresh JaccardImpl from the
     * restored k, which is 3 when the no-argument constructor was used.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        jaccardImpl = new JaccardImpl(k);
    }

    @Override
    protected double calculateSimilarity(final String left, final String right) {
        return jaccardImpl.similarity(left, right);
    }
}
