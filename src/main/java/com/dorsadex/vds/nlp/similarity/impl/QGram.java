/*
 * Converts the raw q-gram distance from QGramImpl into a similarity after the base class has
 * handled null and equal input. k is kept as a field both to rebuild the implementation on
 * deserialization and to expose through getK.
 */
package com.dorsadex.vds.nlp.similarity.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.nlp.similarity.impl.thirdparty.QGramImpl;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Q-Gram distance implementation
 * <p/>
 * Uses {@link QGramImpl} Q-Gram implementation under the hood.
 */
@Api
public class QGram extends AbstractStringSimilarity {

    private int k = 3;

    private QGramImpl qGramImpl;

    public QGram() {
        this.qGramImpl = new QGramImpl();
    }

    public QGram(final int k) {
        this.k = k;
        this.qGramImpl = new QGramImpl(k);
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Rebuilds the implementation from the restored k, replacing whatever was read.
        qGramImpl = new QGramImpl(k);
    }

    @Override
    protected double calculateSimilarity(final String left, final String right) {
        // The distance is unbounded, so it is mapped through 1 / (distance + 1): a distance of 0
        // gives 1, and 4 gives 0.2.
        return ConversionUtils.convertToSimilarity(qGramImpl.distance(left, right));
    }

    /**
     * Reports the stored k, which stays 3 for a default-constructed instance.
     */
    public int getK() {
        return k;
    }
}
