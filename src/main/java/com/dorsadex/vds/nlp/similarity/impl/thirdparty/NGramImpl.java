/*
 * N-gram distance from the debatty string-similarity library, built with its default n-gram length
 * or a given n.
 */
package com.dorsadex.vds.nlp.similarity.impl.thirdparty;

/**
 * Hands the n-gram measure on to {@link info.debatty.java.stringsimilarity.NGram}.
 */
public class NGramImpl extends info.debatty.java.stringsimilarity.NGram {

    public NGramImpl() {
        super();
    }

    public NGramImpl(final int n) {
        super(n);
    }
}
