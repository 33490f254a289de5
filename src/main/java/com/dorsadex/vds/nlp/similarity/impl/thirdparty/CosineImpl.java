/*
 * Cosine similarity from the debatty string-similarity library, built with the library's default
 * shingle length or a given k.
 */
package com.dorsadex.vds.nlp.similarity.impl.thirdparty;

/**
 * Hands the cosine measure on to {@link info.debatty.java.stringsimilarity.Cosine}.
 */
public class CosineImpl extends info.debatty.java.stringsimilarity.Cosine {

    public CosineImpl() {
        super();
    }

    public CosineImpl(final int k) {
        super(k);
    }
}
