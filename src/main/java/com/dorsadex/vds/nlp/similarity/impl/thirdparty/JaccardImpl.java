/*
 * Jaccard index from the debatty string-similarity library, built with the library's default
 * shingle length or a given k.
 */
package com.dorsadex.vds.nlp.similarity.impl.thirdparty;

/**
 * Hands the Jaccard measure on to {@link info.debatty.java.stringsimilarity.Jaccard}.
 */
public class JaccardImpl extends info.debatty.java.stringsimilarity.Jaccard {

    public JaccardImpl() {
        super();
    }

    public JaccardImpl(final int k) {
        super(k);
    }
}
