/*
 * Lists the kinds of hyper parameter optimization; the constructor takes an id but does not keep
 * it.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization;

public enum HpoType {
    MLP(0);

    HpoType(final int id) {
    }
}
