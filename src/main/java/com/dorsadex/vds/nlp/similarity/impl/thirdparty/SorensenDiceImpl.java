/*
 * Sorensen-Dice coefficient from the debatty string-similarity library, built with the library's
 * default shingle length or a given k.
 */
package com.dorsadex.vds.nlp.similarity.impl.thirdparty;

/**
 * Hands the Sorensen-Dice measure on to {@link info.debatty.java.stringsimilarity.SorensenDice}.
 */
public class SorensenDiceImpl extends info.debatty.java.stringsimilarity.SorensenDice {

    public SorensenDiceImpl() {
        super();
    }

    public SorensenDiceImpl(final int k) {
        super(k);
    }
}
