/*
 * Computes cosine similarity by handing the strings to CosineImpl once the base class has dealt
 * with null and equal input. The gram size k is kept beside the implementation so deserialization
 * can rebuild it.
 */
package com.dorsadex.vds.nlp.similarity.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.nlp.similarity.impl.thirdparty.CosineImpl;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Cosine string similarity measure implementation
 * <p/>
 * Uses {@link CosineImpl} cosine implementation under the hood.
 */
@Api
public class Cosine extends AbstractStringSimilarity {

    private int k = 3;

    private CosineImpl cosineImpl;

    public Cosine(final int k) {
        this.k = k;
        this.cosineImpl = new CosineImpl(k);
    }

    public Cosine() {
        this.cosineImpl = new CosineImpl();
    }

    @Override
    protected double calculateSimilarity(final String left, final String right) {
        return cosineImpl.similarity(left, right);
    }

    /**
     * Replaces whatever implementation was read with a new CosineImpl built from the restored k;
     * for a default-constructed instance that k is 3.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        cosineImpl = new CosineImpl(k);
    }
}
