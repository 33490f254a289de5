/*
 * Q-gram distance from the debatty string-similarity library, built with the library's default
 * shingle length or a given k.
 */
package com.dorsadex.vds.nlp.similarity.impl.thirdparty;

/**
 * Hands the q-gram measure on to {@link info.debatty.java.stringsimilarity.QGram}.
 */
public class QGramImpl extends info.debatty.java.stringsimilarity.QGram {

    public QGramImpl() {
        super();
    }

    public QGramImpl(final int k) {
        super(k);
    }
}
