/*
 * Computes the Sorensen-Dice coefficient through SorensenDiceImpl after the base class has handled
 * null and equal input, returning its similarity without conversion. The gram size k is kept as a
 * field for deserialization and getK.
 */
package com.dorsadex.vds.nlp.similarity.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.nlp.similarity.impl.thirdparty.SorensenDiceImpl;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Sorensen-Dice coefficient implementation
 * <p/>
 * Uses {@link SorensenDiceImpl} Sorensen-Dice implementation under the hood.
 */
@Api
public class SorensenDice extends AbstractStringSimilarity {

    private int k = 3;

    private SorensenDiceImpl sorensenDiceImpl;

    public SorensenDice() {
        this.sorensenDiceImpl = new SorensenDiceImpl();
    }

    public SorensenDice(final int k) {
        this.k = k;
        this.sorensenDiceImpl = new SorensenDiceImpl(k);
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Recreates the implementation from the restored k, so the inner object is never taken
        // from the stream.
        this.sorensenDiceImpl = new SorensenDiceImpl(k);
    }

    @Override
    protected double calculateSimilarity(final String left, final String right) {
        return sorensenDiceImpl.similarity(left, right);
    }

    /**
     * Returns the stored k; with the no-argument constructor this is the field default 3.
     */
    public int getK() {
        return k;
    }
}
